/*
 * Maps ChromaReading objects to and from rows of the chroma_readings SQLite table for the DBFlow
 * ORM. Writes go through bindToInsertValues or bindToInsertStatement. Both turn the JSON-typed
 * fields into text through the Gson converters, the two Date fields into Long through the
 * registered DateConverter, and the booleans into 1 or 0. Reads go through loadFromCursor, which
 * reverses each conversion. The column order of the INSERT strings, the CREATE TABLE string, the
 * 1-based bind positions and ChromaReading_Table.getAllColumnProperties must stay aligned, because
 * a statement binds by position, and rows are identified by the Id text column alone.
 */
package com.welnemex.application.chroma.datamodel;

import android.content.ContentValues;
import android.database.Cursor;

import com.raizlabs.android.dbflow.config.DatabaseDefinition;
import com.raizlabs.android.dbflow.config.DatabaseHolder;
import com.raizlabs.android.dbflow.converter.DateConverter;
import com.raizlabs.android.dbflow.sql.language.ConditionGroup;
import com.raizlabs.android.dbflow.sql.language.Method;
import com.raizlabs.android.dbflow.sql.language.Select;
import com.raizlabs.android.dbflow.sql.language.property.BaseProperty;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.database.DatabaseStatement;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;
import com.welnemex.application.chroma.datamodel.v2.converters.DatabaseTypeConverters;

import java.util.Date;

public final class ChromaReading_Adapter extends ModelAdapter<ChromaReading> {

  /**
   * Looked up from the DatabaseHolder's registered converters rather than created here, so this
   * adapter uses the same Date conversion that the holder holds for Date. The cast in the
   * constructor throws ClassCastException if the converter registered for Date is not a
   * DateConverter.
   */
  private final DateConverter dateConverter;

  /**
   * Converts the JSON object fields adjustedD50JSON, d50LabJSON, senseValuesJSON and locationNODE
   * to and from their TEXT column form. One instance serves both the write paths and
   * loadFromCursor.
   */
  private final DatabaseTypeConverters.GsonNodeTypeConverter gsonNodeTypeConverter
      = new DatabaseTypeConverters.GsonNodeTypeConverter();

  /**
   * Does the same for the single array field unifiedColors, which the table property types as
   * JsonArray.
   */
  private final DatabaseTypeConverters.ArrayNodeTypeConverter arrayNodeTypeConverter
      = new DatabaseTypeConverters.ArrayNodeTypeConverter();

  public ChromaReading_Adapter(DatabaseHolder holder, DatabaseDefinition databaseDefinition) {
    super(databaseDefinition);
    dateConverter = (DateConverter) holder.getTypeConverterForClass(Date.class);
  }

  @Override
  public final Class<ChromaReading> getModelClass() {
    return ChromaReading.class;
  }

  @Override
  public final String getTableName() {
    // Returned already backtick-quoted, matching the quoting used in the SQL strings below.
    return "`chroma_readings`";
  }

  @Override
  public final IProperty[] getAllColumnProperties() {
    return ChromaReading_Table.getAllColumnProperties();
  }

  /**
   * Fills a ContentValues keyed by each column's cursor key and puts an explicit NULL for any
   * absent field, so all 13 columns are always present in the map. A converter is called only on a
   * non-null field, and a converter that returns null for a non-null input is also stored as NULL.
   * Example: a reading with isSynced true and no batch gives isSynced 1 and batch NULL.
   */
  @Override
  public final void bindToInsertValues(ContentValues values, ChromaReading model) {
    if (model.Id != null) {
      values.put(ChromaReading_Table.Id.getCursorKey(), model.Id);
    } else {
      values.putNull(ChromaReading_Table.Id.getCursorKey());
    }

    String refadjustedD50JSON = null;
    if (model.adjustedD50JSON != null) {
      refadjustedD50JSON = gsonNodeTypeConverter.getDBValue(model.adjustedD50JSON);
    }
    if (refadjustedD50JSON != null) {
      values.put(ChromaReading_Table.adjustedD50JSON.getCursorKey(), refadjustedD50JSON);
    } else {
      values.putNull(ChromaReading_Table.adjustedD50JSON.getCursorKey());
    }

    String refd50LabJSON = null;
    if (model.d50LabJSON != null) {
      refd50LabJSON = gsonNodeTypeConverter.getDBValue(model.d50LabJSON);
    }
    if (refd50LabJSON != null) {
      values.put(ChromaReading_Table.d50LabJSON.getCursorKey(), refd50LabJSON);
    } else {
      values.putNull(ChromaReading_Table.d50LabJSON.getCursorKey());
    }

    String refsenseValuesJSON = null;
    if (model.senseValuesJSON != null) {
      refsenseValuesJSON = gsonNodeTypeConverter.getDBValue(model.senseValuesJSON);
    }
    if (refsenseValuesJSON != null) {
      values.put(ChromaReading_Table.senseValuesJSON.getCursorKey(), refsenseValuesJSON);
    } else {
      values.putNull(ChromaReading_Table.senseValuesJSON.getCursorKey());
    }

    String refunifiedColors = null;
    if (model.unifiedColors != null) {
      refunifiedColors = arrayNodeTypeConverter.getDBValue(model.unifiedColors);
    }
    if (refunifiedColors != null) {
      values.put(ChromaReading_Table.unifiedColors.getCursorKey(), refunifiedColors);
    } else {
      values.putNull(ChromaReading_Table.unifiedColors.getCursorKey());
    }

    if (model.serial != null) {
      values.put(ChromaReading_Table.serial.getCursorKey(), model.serial);
    } else {
      values.putNull(ChromaReading_Table.serial.getCursorKey());
    }

    if (model.batch != null) {
      values.put(ChromaReading_Table.batch.getCursorKey(), model.batch);
    } else {
      values.putNull(ChromaReading_Table.batch.getCursorKey());
    }

    if (model.ownerEmail != null) {
      values.put(ChromaReading_Table.ownerEmail.getCursorKey(), model.ownerEmail);
    } else {
      values.putNull(ChromaReading_Table.ownerEmail.getCursorKey());
    }

    // Booleans are stored as INTEGER 1 or 0, and loadFromCursor treats only 1 as true.
    values.put(ChromaReading_Table.isSynced.getCursorKey(), model.isSynced ? 1 : 0);
    values.put(ChromaReading_Table.isDeleted.getCursorKey(), model.isDeleted ? 1 : 0);
    String reflocationNODE = null;
    if (model.locationNODE != null) {
      reflocationNODE = gsonNodeTypeConverter.getDBValue(model.locationNODE);
    }
    if (reflocationNODE != null) {
      values.put(ChromaReading_Table.locationNODE.getCursorKey(), reflocationNODE);
    } else {
      values.putNull(ChromaReading_Table.locationNODE.getCursorKey());
    }

    Long reflocallyCreatedAt = null;
    if (model.locallyCreatedAt != null) {
      reflocallyCreatedAt = dateConverter.getDBValue(model.locallyCreatedAt);
    }
    if (reflocallyCreatedAt != null) {
      values.put(ChromaReading_Table.locallyCreatedAt.getCursorKey(), reflocallyCreatedAt);
    } else {
      values.putNull(ChromaReading_Table.locallyCreatedAt.getCursorKey());
    }

    Long reflocallyUpdatedAt = null;
    // The model field is spelled locallyUpdateAt, while the column and the table property are
    // locallyUpdatedAt. The two names are paired by hand here, in bindToInsertStatement and in
    // loadFromCursor.
    if (model.locallyUpdateAt != null) {
      reflocallyUpdatedAt = dateConverter.getDBValue(model.locallyUpdateAt);
    }
    if (reflocallyUpdatedAt != null) {
      values.put(ChromaReading_Table.locallyUpdatedAt.getCursorKey(), reflocallyUpdatedAt);
    } else {
      values.putNull(ChromaReading_Table.locallyUpdatedAt.getCursorKey());
    }
  }

  @Override
  public final void bindToContentValues(ContentValues values, ChromaReading model) {
    // Updates reuse the full insert mapping, so an update writes all 13 columns, Id included.
    bindToInsertValues(values, model);
  }

  @Override
  public final void bindToInsertStatement(DatabaseStatement statement, ChromaReading model, int start) {
    if (model.Id != null) {
      statement.bindString(start + 1, model.Id);
    } else {
      statement.bindNull(start + 1);
    }
    String refadjustedD50JSON = null;
    if (model.adjustedD50JSON != null) {
      refadjustedD50JSON = gsonNodeTypeConverter.getDBValue(model.adjustedD50JSON);
    }
    if (refadjustedD50JSON != null) {
      statement.bindString(start + 2, refadjustedD50JSON);
    } else {
      statement.bindNull(start + 2);
    }
    String refd50LabJSON = null;
    if (model.d50LabJSON != null) {
      refd50LabJSON = gsonNodeTypeConverter.getDBValue(model.d50LabJSON);
    }
    if (refd50LabJSON != null) {
      statement.bindString(start + 3, refd50LabJSON);
    } else {
      statement.bindNull(start + 3);
    }
    String refsenseValuesJSON = null;
    if (model.senseValuesJSON != null) {
      refsenseValuesJSON = gsonNodeTypeConverter.getDBValue(model.senseValuesJSON);
    }
    if (refsenseValuesJSON != null) {
      statement.bindString(start + 4, refsenseValuesJSON);
    } else {
      statement.bindNull(start + 4);
    }
    String refunifiedColors = null;
    if (model.unifiedColors != null) {
      refunifiedColors = arrayNodeTypeConverter.getDBValue(model.unifiedColors);
    }
    if (refunifiedColors != null) {
      statement.bindString(start + 5, refunifiedColors);
    } else {
      statement.bindNull(start + 5);
    }
    if (model.serial != null) {
      statement.bindString(start + 6, model.serial);
    } else {
      statement.bindNull(start + 6);
    }
    if (model.batch != null) {
      statement.bindString(start + 7, model.batch);
    } else {
      statement.bindNull(start + 7);
    }
    if (model.ownerEmail != null) {
      statement.bindString(start + 8, model.ownerEmail);
    } else {
      statement.bindNull(start + 8);
    }
    // Unlike the nullable reference fields, the two flags are primitives and are always bound,
    // never NULL.
    statement.bindLong(start + 9, model.isSynced ? 1 : 0);
    statement.bindLong(start + 10, model.isDeleted ? 1 : 0);
    String reflocationNODE = null;
    if (model.locationNODE != null) {
      reflocationNODE = gsonNodeTypeConverter.getDBValue(model.locationNODE);
    }
    if (reflocationNODE != null) {
      statement.bindString(start + 11, reflocationNODE);
    } else {
      statement.bindNull(start + 11);
    }
    Long reflocallyCreatedAt = null;
    if (model.locallyCreatedAt != null) {
      reflocallyCreatedAt = dateConverter.getDBValue(model.locallyCreatedAt);
    }
    if (reflocallyCreatedAt != null) {
      statement.bindLong(start + 12, reflocallyCreatedAt);
    } else {
      statement.bindNull(start + 12);
    }
    Long reflocallyUpdatedAt = null;
    if (model.locallyUpdateAt != null) {
      reflocallyUpdatedAt = dateConverter.getDBValue(model.locallyUpdateAt);
    }
    if (reflocallyUpdatedAt != null) {
      statement.bindLong(start + 13, reflocallyUpdatedAt);
    } else {
      statement.bindNull(start + 13);
    }
  }

  @Override
  public final void bindToStatement(DatabaseStatement statement, ChromaReading model) {
    // A start of 0 makes the model fill the statement from its first placeholder.
    bindToInsertStatement(statement, model, 0);
  }

  @Override
  public final String getInsertStatementQuery() {
    return "INSERT INTO `chroma_readings`(`Id`,`adjustedD50JSON`,`d50LabJSON`,`senseValuesJSON`,`unifiedColors`,`serial`,`batch`,`ownerEmail`,`isSynced`,`isDeleted`,`locationNODE`,`locallyCreatedAt`,`locallyUpdatedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
  }

  @Override
  public final String getCompiledStatementQuery() {
    // Same text as getInsertStatementQuery, so compiled and plain inserts bind the same positions.
    return "INSERT INTO `chroma_readings`(`Id`,`adjustedD50JSON`,`d50LabJSON`,`senseValuesJSON`,`unifiedColors`,`serial`,`batch`,`ownerEmail`,`isSynced`,`isDeleted`,`locationNODE`,`locallyCreatedAt`,`locallyUpdatedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
  }

  @Override
  public final String getCreationQuery() {
    // No column is declared NOT NULL, so every field may be stored as NULL. Id is the PRIMARY KEY,
    // and IF NOT EXISTS lets this run against an existing table without error.
    return "CREATE TABLE IF NOT EXISTS `chroma_readings`(`Id` TEXT,`adjustedD50JSON` TEXT,`d50LabJSON` TEXT,`senseValuesJSON` TEXT,`unifiedColors` TEXT,`serial` TEXT,`batch` TEXT,`ownerEmail` TEXT,`isSynced` INTEGER,`isDeleted` INTEGER,`locationNODE` TEXT,`locallyCreatedAt` INTEGER,`locallyUpdatedAt` INTEGER, PRIMARY KEY(`Id`));";
  }

  @SuppressWarnings("Duplicates")
  @Override
  public final void loadFromCursor(Cursor cursor, ChromaReading model) {
    int indexId = cursor.getColumnIndex("Id");
    if (indexId != -1 && !cursor.isNull(indexId)) {
      model.Id = cursor.getString(indexId);
    } else {
      model.Id = null;
    }
    int indexadjustedD50JSON = cursor.getColumnIndex("adjustedD50JSON");
    if (indexadjustedD50JSON != -1 && !cursor.isNull(indexadjustedD50JSON)) {
      model.adjustedD50JSON = gsonNodeTypeConverter.getModelValue(cursor.getString(indexadjustedD50JSON));
    } else {
      model.adjustedD50JSON = null;
    }
    int indexd50LabJSON = cursor.getColumnIndex("d50LabJSON");
    if (indexd50LabJSON != -1 && !cursor.isNull(indexd50LabJSON)) {
      model.d50LabJSON = gsonNodeTypeConverter.getModelValue(cursor.getString(indexd50LabJSON));
    } else {
      model.d50LabJSON = null;
    }
    int indexsenseValuesJSON = cursor.getColumnIndex("senseValuesJSON");
    if (indexsenseValuesJSON != -1 && !cursor.isNull(indexsenseValuesJSON)) {
      model.senseValuesJSON = gsonNodeTypeConverter.getModelValue(cursor.getString(indexsenseValuesJSON));
    } else {
      model.senseValuesJSON = null;
    }
    int indexunifiedColors = cursor.getColumnIndex("unifiedColors");
    if (indexunifiedColors != -1 && !cursor.isNull(indexunifiedColors)) {
      model.unifiedColors = arrayNodeTypeConverter.getModelValue(cursor.getString(indexunifiedColors));
    } else {
      model.unifiedColors = null;
    }
    int indexserial = cursor.getColumnIndex("serial");
    if (indexserial != -1 && !cursor.isNull(indexserial)) {
      model.serial = cursor.getString(indexserial);
    } else {
      model.serial = null;
    }
    int indexbatch = cursor.getColumnIndex("batch");
    if (indexbatch != -1 && !cursor.isNull(indexbatch)) {
      model.batch = cursor.getString(indexbatch);
    } else {
      model.batch = null;
    }
    int indexownerEmail = cursor.getColumnIndex("ownerEmail");
    if (indexownerEmail != -1 && !cursor.isNull(indexownerEmail)) {
      model.ownerEmail = cursor.getString(indexownerEmail);
    } else {
      model.ownerEmail = null;
    }
    int indexisSynced = cursor.getColumnIndex("isSynced");
    if (indexisSynced != -1 && !cursor.isNull(indexisSynced)) {
      // Any stored value other than 1, for example 2, reads back as false.
      model.isSynced = cursor.getInt(indexisSynced) == 1;
    } else {
      model.isSynced = false;
    }
    int indexisDeleted = cursor.getColumnIndex("isDeleted");
    if (indexisDeleted != -1 && !cursor.isNull(indexisDeleted)) {
      model.isDeleted = cursor.getInt(indexisDeleted) == 1;
    } else {
      model.isDeleted = false;
    }
    int indexlocationNODE = cursor.getColumnIndex("locationNODE");
    if (indexlocationNODE != -1 && !cursor.isNull(indexlocationNODE)) {
      model.locationNODE = gsonNodeTypeConverter.getModelValue(cursor.getString(indexlocationNODE));
    } else {
      model.locationNODE = null;
    }
    int indexlocallyCreatedAt = cursor.getColumnIndex("locallyCreatedAt");
    if (indexlocallyCreatedAt != -1 && !cursor.isNull(indexlocallyCreatedAt)) {
      // Read with getLong, mirroring the Long written by dateConverter.getDBValue.
      model.locallyCreatedAt = dateConverter.getModelValue(cursor.getLong(indexlocallyCreatedAt));
    } else {
      model.locallyCreatedAt = null;
    }
    int indexlocallyUpdatedAt = cursor.getColumnIndex("locallyUpdatedAt");
    if (indexlocallyUpdatedAt != -1 && !cursor.isNull(indexlocallyUpdatedAt)) {
      model.locallyUpdateAt = dateConverter.getModelValue(cursor.getLong(indexlocallyUpdatedAt));
    } else {
      model.locallyUpdateAt = null;
    }
  }

  @Override
  public final boolean exists(ChromaReading model, DatabaseWrapper wrapper) {
    return new Select(Method.count())
    .from(ChromaReading.class).where(getPrimaryConditionClause(model)).count(wrapper) > 0L;
  }

  @Override
  public final ConditionGroup getPrimaryConditionClause(ChromaReading model) {
    ConditionGroup clause = ConditionGroup.clause();
    clause.and(ChromaReading_Table.Id.eq(model.Id));
    return clause;
  }

  @Override
  public final BaseProperty getProperty(String name) {
    // Delegates to the table class, which throws IllegalArgumentException for an unknown column
    // name.
    return ChromaReading_Table.getProperty(name);
  }

  @Override
  public final ChromaReading newInstance() {
    // Returns a fresh empty model that loadFromCursor can fill from a cursor row.
    return new ChromaReading();
  }
}
