/*
 * Moves LocalProductDetail fields to and from rows of the localProductDetail table through DBFlow.
 * uuid and hex go straight into text columns. attributes, images and reverseTranslations are
 * turned into strings by the two Gson type converters and parsed back by the same converters in
 * loadFromCursor. Inserts and updates bind the same seven columns in one fixed order, and uniqueId
 * alone forms the primary key used by exists and getPrimaryConditionClause. colors and the colour
 * difference have no columns, so a loaded model gets its colours later through getRawColors.
 */
package com.welnemex.application.chroma.datamodel.local;

import android.content.ContentValues;
import android.database.Cursor;

import com.raizlabs.android.dbflow.config.DatabaseDefinition;
import com.raizlabs.android.dbflow.config.DatabaseHolder;
import com.raizlabs.android.dbflow.sql.language.ConditionGroup;
import com.raizlabs.android.dbflow.sql.language.Method;
import com.raizlabs.android.dbflow.sql.language.Select;
import com.raizlabs.android.dbflow.sql.language.property.BaseProperty;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.database.DatabaseStatement;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;
import com.welnemex.application.chroma.datamodel.v2.converters.DatabaseTypeConverters;

/**
 * Converts between SQL rows and {@link LocalProductDetail} models.
 */
public final class LocalProductDetail_Adapter extends ModelAdapter<LocalProductDetail> {
  /**
   * Converts the reverseTranslations JsonObject to and from its TEXT column.
   */
  private final DatabaseTypeConverters.GsonNodeTypeConverter typeConverterGsonNodeTypeConverter = new DatabaseTypeConverters.GsonNodeTypeConverter();

  /**
   * Shared by the attributes and images columns, both JsonArray fields.
   */
  private final DatabaseTypeConverters.ArrayNodeTypeConverter typeConverterArrayNodeTypeConverter = new DatabaseTypeConverters.ArrayNodeTypeConverter();

  public LocalProductDetail_Adapter(DatabaseHolder holder, DatabaseDefinition databaseDefinition) {
    super(databaseDefinition);
  }

  @Override
  public final Class<LocalProductDetail> getModelClass() {
    return LocalProductDetail.class;
  }

  @Override
  public final String getTableName() {
    return "`localProductDetail`";
  }

  @Override
  public final IProperty[] getAllColumnProperties() {
    return LocalProductDetail_Table.getAllColumnProperties();
  }

  @Override
  public final void bindToInsertValues(ContentValues values, LocalProductDetail model) {
    String refuuid = null;
    if (model.uuid != null) {
      refuuid = model.uuid;
    }
    if (refuuid != null) {
      values.put(LocalProductDetail_Table.uuid.getCursorKey(), refuuid);
    } else {
      values.putNull(LocalProductDetail_Table.uuid.getCursorKey());
    }
    String refattributes = null;
    if (model.attributes != null) {
      // This string is what loadFromCursor later hands back to getModelValue.
      refattributes = typeConverterArrayNodeTypeConverter.getDBValue(model.attributes);
    }
    if (refattributes != null) {
      values.put(LocalProductDetail_Table.attributes.getCursorKey(), refattributes);
    } else {
      values.putNull(LocalProductDetail_Table.attributes.getCursorKey());
    }
    String refreverseTranslations = null;
    if (model.reverseTranslations != null) {
      refreverseTranslations = typeConverterGsonNodeTypeConverter.getDBValue(model.reverseTranslations);
    }
    if (refreverseTranslations != null) {
      values.put(LocalProductDetail_Table.reverseTranslations.getCursorKey(), refreverseTranslations);
    } else {
      values.putNull(LocalProductDetail_Table.reverseTranslations.getCursorKey());
    }
    String refimages = null;
    if (model.images != null) {
      refimages = typeConverterArrayNodeTypeConverter.getDBValue(model.images);
    }
    if (refimages != null) {
      values.put(LocalProductDetail_Table.images.getCursorKey(), refimages);
    } else {
      values.putNull(LocalProductDetail_Table.images.getCursorKey());
    }
    // Ints are written as-is, so an unassigned uniqueId is stored as -1.
    values.put(LocalProductDetail_Table.uniqueId.getCursorKey(), model.uniqueId);
    String refhex = null;
    if (model.hex != null) {
      refhex = model.hex;
    }
    if (refhex != null) {
      values.put(LocalProductDetail_Table.hex.getCursorKey(), refhex);
    } else {
      values.putNull(LocalProductDetail_Table.hex.getCursorKey());
    }
    values.put(LocalProductDetail_Table.owningFilterId.getCursorKey(), model.owningFilterId);
  }

  @Override
  public final void bindToContentValues(ContentValues values, LocalProductDetail model) {
    // Updates reuse the insert binding, so they also rewrite the uniqueId key column.
    bindToInsertValues(values, model);
  }

  @Override
  public final void bindToInsertStatement(DatabaseStatement statement, LocalProductDetail model,
      int start) {
    String refuuid = null;
    if (model.uuid != null) {
      refuuid = model.uuid;
    }
    if (refuuid != null) {
      statement.bindString(1 + start, refuuid);
    } else {
      statement.bindNull(1 + start);
    }
    String refattributes = null;
    if (model.attributes != null) {
      refattributes = typeConverterArrayNodeTypeConverter.getDBValue(model.attributes);
    }
    if (refattributes != null) {
      statement.bindString(2 + start, refattributes);
    } else {
      statement.bindNull(2 + start);
    }
    String refreverseTranslations = null;
    if (model.reverseTranslations != null) {
      refreverseTranslations = typeConverterGsonNodeTypeConverter.getDBValue(model.reverseTranslations);
    }
    if (refreverseTranslations != null) {
      statement.bindString(3 + start, refreverseTranslations);
    } else {
      statement.bindNull(3 + start);
    }
    String refimages = null;
    if (model.images != null) {
      refimages = typeConverterArrayNodeTypeConverter.getDBValue(model.images);
    }
    if (refimages != null) {
      statement.bindString(4 + start, refimages);
    } else {
      statement.bindNull(4 + start);
    }
    // The int id is widened to long for the INTEGER column.
    statement.bindLong(5 + start, model.uniqueId);
    String refhex = null;
    if (model.hex != null) {
      refhex = model.hex;
    }
    if (refhex != null) {
      statement.bindString(6 + start, refhex);
    } else {
      statement.bindNull(6 + start);
    }
    statement.bindLong(7 + start, model.owningFilterId);
  }

  @Override
  public final void bindToStatement(DatabaseStatement statement, LocalProductDetail model) {
    // A start of 0 binds the seven placeholders from index 1.
    bindToInsertStatement(statement, model, 0);
  }

  @Override
  public final String getInsertStatementQuery() {
    return "INSERT INTO `localProductDetail`(`uuid`,`attributes`,`reverseTranslations`,`images`,`uniqueId`,`hex`,`owningFilterId`) VALUES (?,?,?,?,?,?,?)";
  }

  @Override
  public final String getCompiledStatementQuery() {
    // Identical to the insert query, so compiled and plain inserts bind the same way.
    return "INSERT INTO `localProductDetail`(`uuid`,`attributes`,`reverseTranslations`,`images`,`uniqueId`,`hex`,`owningFilterId`) VALUES (?,?,?,?,?,?,?)";
  }

  @Override
  public final String getCreationQuery() {
    // Only uniqueId is a key; uuid carries no constraint, so several rows may share a uuid with
    // different uniqueIds.
    return "CREATE TABLE IF NOT EXISTS `localProductDetail`(`uuid` TEXT,`attributes` TEXT,`reverseTranslations` TEXT,`images` TEXT,`uniqueId` INTEGER,`hex` TEXT,`owningFilterId` INTEGER, PRIMARY KEY(`uniqueId`));";
  }

  @Override
  public final void loadFromCursor(Cursor cursor, LocalProductDetail model) {
    int indexuuid = cursor.getColumnIndex("uuid");
    if (indexuuid != -1 && !cursor.isNull(indexuuid)) {
      model.uuid = cursor.getString(indexuuid);
    } else {
      model.uuid = null;
    }
    int indexattributes = cursor.getColumnIndex("attributes");
    if (indexattributes != -1 && !cursor.isNull(indexattributes)) {
      model.attributes = typeConverterArrayNodeTypeConverter.getModelValue(cursor.getString(indexattributes));
    } else {
      model.attributes = null;
    }
    int indexreverseTranslations = cursor.getColumnIndex("reverseTranslations");
    if (indexreverseTranslations != -1 && !cursor.isNull(indexreverseTranslations)) {
      model.reverseTranslations = typeConverterGsonNodeTypeConverter.getModelValue(cursor.getString(indexreverseTranslations));
    } else {
      model.reverseTranslations = null;
    }
    int indeximages = cursor.getColumnIndex("images");
    if (indeximages != -1 && !cursor.isNull(indeximages)) {
      model.images = typeConverterArrayNodeTypeConverter.getModelValue(cursor.getString(indeximages));
    } else {
      model.images = null;
    }
    int indexuniqueId = cursor.getColumnIndex("uniqueId");
    if (indexuniqueId != -1 && !cursor.isNull(indexuniqueId)) {
      model.uniqueId = cursor.getInt(indexuniqueId);
    } else {
      model.uniqueId = 0;
    }
    int indexhex = cursor.getColumnIndex("hex");
    if (indexhex != -1 && !cursor.isNull(indexhex)) {
      model.hex = cursor.getString(indexhex);
    } else {
      model.hex = null;
    }
    int indexowningFilterId = cursor.getColumnIndex("owningFilterId");
    if (indexowningFilterId != -1 && !cursor.isNull(indexowningFilterId)) {
      model.owningFilterId = cursor.getInt(indexowningFilterId);
    } else {
      model.owningFilterId = 0;
    }
  }

  @Override
  public final boolean exists(LocalProductDetail model, DatabaseWrapper wrapper) {
    // Counts rows matching the primary key clause; more than zero means the model is already
    // stored.
    return new Select(Method.count()).from(LocalProductDetail.class).where(getPrimaryConditionClause(model)).count(wrapper) > 0;
  }

  @Override
  public final ConditionGroup getPrimaryConditionClause(LocalProductDetail model) {
    ConditionGroup clause = ConditionGroup.clause();
    // Only uniqueId is matched, the same value LocalProductDetail uses for equals and hashCode.
    clause.and(LocalProductDetail_Table.uniqueId.eq(model.uniqueId));
    return clause;
  }

  @Override
  public final LocalProductDetail newInstance() {
    // The no-arg constructor leaves colors null, so colours are queried on first use.
    return new LocalProductDetail();
  }

  @Override
  public final BaseProperty getProperty(String name) {
    // Unknown column names throw IllegalArgumentException from the table class.
    return LocalProductDetail_Table.getProperty(name);
  }
}
