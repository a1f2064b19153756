/*
 * Maps PaletteItem objects to and from rows of the `palette_items` SQLite table for DBFlow. Writes
 * take one of two paths: bindToInsertValues fills ContentValues keyed by column name, and
 * bindToInsertStatement fills the positional `?` parameters of the INSERT query. Both turn dates
 * into longs and object fields into JSON text with the converter instances held here.
 * loadFromCursor runs the same converters in reverse to rebuild a model from a row. The column
 * order in the INSERT text, the binding offsets and PaletteItem_Table.getAllColumnProperties must
 * stay aligned, and row identity rests on the Id column alone.
 */
package com.welnemex.application.chroma.datamodel.v2;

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
import com.raizlabs.android.dbflow.structure.Model;
import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.database.DatabaseStatement;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;
import com.welnemex.application.chroma.datamodel.v2.converters.DatabaseTypeConverters;

import java.util.Date;

public final class PaletteItem_Adapter extends ModelAdapter<PaletteItem> {
  /**
   * Converts the Date fields locallyCreatedAt and locallyUpdatedAt to long values and back. It is
   * fetched from the database holder in the constructor instead of being created here.
   */
  private final DateConverter dateConverter;

  /**
   * Shared by two columns: imageJSON is written to image_json and webColorNODE to web_color_json,
   * both through this one instance.
   */
  private final DatabaseTypeConverters.GsonNodeTypeConverter gsonNodeConverter = new DatabaseTypeConverters.GsonNodeTypeConverter();

  private final DatabaseTypeConverters.RemoteProductDetailConverter remoteProductDetailConverter = new DatabaseTypeConverters.RemoteProductDetailConverter();

  private final DatabaseTypeConverters.ChromaReadingConverter chromaReadingConverter = new DatabaseTypeConverters.ChromaReadingConverter();

  /**
   * The holder must have a converter registered for Date. The cast means anything other than a
   * DateConverter fails here with ClassCastException, not later during a write.
   */
  public PaletteItem_Adapter(DatabaseHolder holder, DatabaseDefinition databaseDefinition) {
    super(databaseDefinition);
    dateConverter = (DateConverter) holder.getTypeConverterForClass(Date.class);
  }

  /**
   * Untyped overload that casts and forwards, so passing a model that is not a PaletteItem throws
   * ClassCastException.
   */
  public void bindToInsertValues(ContentValues values, Model model) {
    bindToInsertValues(values, (PaletteItem) model);
  }

  public void bindToStatement(DatabaseStatement statement, Model model) {
    bindToStatement(statement, (PaletteItem) model);
  }

  @Override
  public final Class<PaletteItem> getModelClass() {
    return PaletteItem.class;
  }

  @Override
  public final String getTableName() {
    return "`palette_items`";
  }

  @Override
  public final IProperty[] getAllColumnProperties() {
    return PaletteItem_Table.getAllColumnProperties();
  }

  /**
   * Writes all 13 columns. Null fields become explicit putNull entries instead of being left out,
   * so every column key is present in values after each call.
   */
  public final void bindToInsertValues(ContentValues values, PaletteItem model) {
    if (model.getId() != null) {
      values.put(PaletteItem_Table.Id.getCursorKey(), model.getId());
    } else {
      values.putNull(PaletteItem_Table.Id.getCursorKey());
    }
    // Booleans are stored as the integers 1 and 0, and loadFromCursor reads back only an exact 1
    // as true.
    values.put(PaletteItem_Table.isDeleted.getCursorKey(), model.isDeleted ? 1 : 0);
    values.put(PaletteItem_Table.isSynced.getCursorKey(), model.isSynced ? 1 : 0);
    // The converter is called only for a non-null Date. A null result from either the field or the
    // converter ends as SQL NULL.
    Long refLocallyCreatedAt = model.locallyCreatedAt != null ? dateConverter.getDBValue(model.locallyCreatedAt) : null;
    if (refLocallyCreatedAt != null) {
      values.put(PaletteItem_Table.locallyCreatedAt.getCursorKey(), refLocallyCreatedAt);
    } else {
      values.putNull(PaletteItem_Table.locallyCreatedAt.getCursorKey());
    }
    Long refLocallyUpdatedAt = model.locallyUpdatedAt != null ? dateConverter.getDBValue(model.locallyUpdatedAt) : null;
    if (refLocallyUpdatedAt != null) {
      values.put(PaletteItem_Table.locallyUpdatedAt.getCursorKey(), refLocallyUpdatedAt);
    } else {
      values.putNull(PaletteItem_Table.locallyUpdatedAt.getCursorKey());
    }
    if (model.notes != null) {
      values.put(PaletteItem_Table.notes.getCursorKey(), model.notes);
    } else {
      values.putNull(PaletteItem_Table.notes.getCursorKey());
    }
    if (model.paletteID != null) {
      values.put(PaletteItem_Table.paletteID.getCursorKey(), model.paletteID);
    } else {
      values.putNull(PaletteItem_Table.paletteID.getCursorKey());
    }
    // The product detail object is turned into a string by remoteProductDetailConverter and stored
    // in a TEXT column.
    String refProductJSON = model.productJSON != null ? remoteProductDetailConverter.getDBValue(model.productJSON) : null;
    if (refProductJSON != null) {
      values.put(PaletteItem_Table.productJSON.getCursorKey(), refProductJSON);
    } else {
      values.putNull(PaletteItem_Table.productJSON.getCursorKey());
    }
    // The field is imageJSON but the column is image_json, so the key comes from the table
    // property and not from the field name.
    String refImageJSON = model.imageJSON != null ? gsonNodeConverter.getDBValue(model.imageJSON) : null;
    if (refImageJSON != null) {
      values.put(PaletteItem_Table.image_json.getCursorKey(), refImageJSON);
    } else {
      values.putNull(PaletteItem_Table.image_json.getCursorKey());
    }
    String refWebColorNODE = model.webColorNODE != null ? gsonNodeConverter.getDBValue(model.webColorNODE) : null;
    if (refWebColorNODE != null) {
      values.put(PaletteItem_Table.web_color_json.getCursorKey(), refWebColorNODE);
    } else {
      values.putNull(PaletteItem_Table.web_color_json.getCursorKey());
    }
    if (model.ownerEmail != null) {
      values.put(PaletteItem_Table.ownerEmail.getCursorKey(), model.ownerEmail);
    } else {
      values.putNull(PaletteItem_Table.ownerEmail.getCursorKey());
    }
    String refChromaReadingJSON = model.chromaReadingJSON != null ? chromaReadingConverter.getDBValue(model.chromaReadingJSON) : null;
    if (refChromaReadingJSON != null) {
      values.put(PaletteItem_Table.chromaReadingJSON.getCursorKey(), refChromaReadingJSON);
    } else {
      values.putNull(PaletteItem_Table.chromaReadingJSON.getCursorKey());
    }
    // displayOrder has no null branch, unlike the other columns; it is always written from
    // getDisplayOrder.
    values.put(PaletteItem_Table.displayOrder.getCursorKey(), model.getDisplayOrder());
  }

  /**
   * The content-values path reuses the insert binding, so the Id column is included here too.
   */
  @Override
  public final void bindToContentValues(ContentValues values, PaletteItem model) {
    bindToInsertValues(values, model);
  }

  /**
   * Binds values to SQLite's 1-based parameter positions, shifted by start. With start 0, Id goes
   * to position 1, the booleans to 2 and 3, the dates to 4 and 5, and displayOrder to 13. That
   * follows the column order in getInsertStatementQuery exactly, so reordering either one alone
   * misaligns every later value.
   */
  @Override
  public final void bindToInsertStatement(DatabaseStatement statement, PaletteItem model,
      int start) {
    if (model.getId() != null) {
      statement.bindString(start + 1, model.getId());
    } else {
      statement.bindNull(start + 1);
    }
    // The flags are bound as 1L or 0L into INTEGER columns, matching the 1/0 written by the
    // ContentValues path.
    statement.bindLong(start + 2,  model.isDeleted ? 1L : 0L);
    statement.bindLong(start + 3,  model.isSynced ? 1L : 0L);
    Long refLocallyCreatedAt = model.locallyCreatedAt != null ? dateConverter.getDBValue(model.locallyCreatedAt) : null;
    if (refLocallyCreatedAt != null) {
      statement.bindLong(start + 4, refLocallyCreatedAt);
    } else {
      statement.bindNull(start + 4);
    }
    Long refLocallyUpdatedAt = model.locallyUpdatedAt != null ? dateConverter.getDBValue(model.locallyUpdatedAt) : null;
    if (refLocallyUpdatedAt != null) {
      statement.bindLong(start + 5, refLocallyUpdatedAt);
    } else {
      statement.bindNull(start + 5);
    }
    if (model.notes != null) {
      statement.bindString(start + 6, model.notes);
    } else {
      statement.bindNull(start + 6);
    }
    if (model.paletteID != null) {
      statement.bindString(start + 7, model.paletteID);
    } else {
      statement.bindNull(start + 7);
    }
    String refProductJSON = model.productJSON != null ? remoteProductDetailConverter.getDBValue(model.productJSON) : null;
    if (refProductJSON != null) {
      statement.bindString(start + 8, refProductJSON);
    } else {
      statement.bindNull(start + 8);
    }
    // Uses the same node converter as webColorNODE below; only the parameter position and source
    // field differ.
    String refImageJSON = model.imageJSON != null ? gsonNodeConverter.getDBValue(model.imageJSON) : null;
    if (refImageJSON != null) {
      statement.bindString(start + 9, refImageJSON);
    } else {
      statement.bindNull(start + 9);
    }
    String refWebColorNODE = model.webColorNODE != null ? gsonNodeConverter.getDBValue(model.webColorNODE) : null;
    if (refWebColorNODE != null) {
      statement.bindString(start + 10, refWebColorNODE);
    } else {
      statement.bindNull(start + 10);
    }
    if (model.ownerEmail != null) {
      statement.bindString(start + 11, model.ownerEmail);
    } else {
      statement.bindNull(start + 11);
    }
    String refChromaReadingJSON = model.chromaReadingJSON != null ? chromaReadingConverter.getDBValue(model.chromaReadingJSON) : null;
    if (refChromaReadingJSON != null) {
      statement.bindString(start + 12, refChromaReadingJSON);
    } else {
      statement.bindNull(start + 12);
    }
    // Bound as a double for the REAL column, with no null case.
    statement.bindDouble(start + 13, model.getDisplayOrder());
  }

  /**
   * An offset of 0 lines positions 1 to 13 up with the 13 placeholders of the INSERT query.
   */
  public final void bindToStatement(DatabaseStatement statement, PaletteItem model) {
    bindToInsertStatement(statement, model, 0);
  }

  @Override
  public final String getInsertStatementQuery() {
    return "INSERT INTO `palette_items`(`Id`,`isDeleted`,`isSynced`,`locallyCreatedAt`,`locallyUpdatedAt`,`notes`,`paletteID`,`productJSON`,`image_json`,`web_color_json`,`ownerEmail`,`chromaReadingJSON`,`displayOrder`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
  }

  @Override
  public final String getCompiledStatementQuery() {
    // Identical text to getInsertStatementQuery, so a compiled statement takes the same binding
    // order.
    return "INSERT INTO `palette_items`(`Id`,`isDeleted`,`isSynced`,`locallyCreatedAt`,`locallyUpdatedAt`,`notes`,`paletteID`,`productJSON`,`image_json`,`web_color_json`,`ownerEmail`,`chromaReadingJSON`,`displayOrder`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
  }

  @Override
  public final String getCreationQuery() {
    // Id is a TEXT primary key. Dates are INTEGER, the serialized objects are TEXT, and
    // displayOrder is REAL. IF NOT EXISTS makes a repeated creation call leave an existing table
    // untouched.
    return "CREATE TABLE IF NOT EXISTS `palette_items`(`Id` TEXT,`isDeleted` INTEGER,`isSynced` INTEGER,`locallyCreatedAt` INTEGER,`locallyUpdatedAt` INTEGER,`notes` TEXT,`paletteID` TEXT,`productJSON` TEXT,`image_json` TEXT,`web_color_json` TEXT,`ownerEmail` TEXT,`chromaReadingJSON` TEXT,`displayOrder` REAL, PRIMARY KEY(`Id`));";
  }

  /**
   * Looks up every column by name, so a cursor with a partial projection still loads. A column
   * that is missing or NULL resets its field to null, false or 0.0, overwriting whatever the model
   * held before. For example, a cursor holding only Id yields notes null, isSynced false and
   * displayOrder 0.0.
   */
  @Override
  public final void loadFromCursor(Cursor cursor, PaletteItem model) {
    int index_Id = cursor.getColumnIndex("Id");
    if (index_Id != -1 && !cursor.isNull(index_Id)) {
      model.setId(cursor.getString(index_Id));
    } else {
      model.setId(null);
    }
    int index_isDeleted = cursor.getColumnIndex("isDeleted");
    if (index_isDeleted != -1 && !cursor.isNull(index_isDeleted)) {
      // Only a stored value of exactly 1 becomes true, so a stored 2 reads as false.
      model.isDeleted = cursor.getInt(index_isDeleted) == 1;
    } else {
      model.isDeleted = false;
    }
    int index_isSynced = cursor.getColumnIndex("isSynced");
    if (index_isSynced != -1 && !cursor.isNull(index_isSynced)) {
      model.isSynced = cursor.getInt(index_isSynced) == 1;
    } else {
      model.isSynced = false;
    }
    int index_locallyCreatedAt = cursor.getColumnIndex("locallyCreatedAt");
    if (index_locallyCreatedAt != -1 && !cursor.isNull(index_locallyCreatedAt)) {
      // The stored long goes back through the same dateConverter used on write.
      model.locallyCreatedAt = dateConverter.getModelValue(cursor.getLong(index_locallyCreatedAt));
    } else {
      model.locallyCreatedAt = null;
    }
    int index_locallyUpdatedAt = cursor.getColumnIndex("locallyUpdatedAt");
    if (index_locallyUpdatedAt != -1 && !cursor.isNull(index_locallyUpdatedAt)) {
      model.locallyUpdatedAt = dateConverter.getModelValue(cursor.getLong(index_locallyUpdatedAt));
    } else {
      model.locallyUpdatedAt = null;
    }
    int index_notes = cursor.getColumnIndex("notes");
    if (index_notes != -1 && !cursor.isNull(index_notes)) {
      model.notes = cursor.getString(index_notes);
    } else {
      model.notes = null;
    }
    int index_paletteID = cursor.getColumnIndex("paletteID");
    if (index_paletteID != -1 && !cursor.isNull(index_paletteID)) {
      model.paletteID = cursor.getString(index_paletteID);
    } else {
      model.paletteID = null;
    }
    int index_productJSON = cursor.getColumnIndex("productJSON");
    if (index_productJSON != -1 && !cursor.isNull(index_productJSON)) {
      model.productJSON = remoteProductDetailConverter.getModelValue(cursor.getString(index_productJSON));
    } else {
      model.productJSON = null;
    }
    // The cursor column is named image_json even though the field is imageJSON.
    int index_imageJSON = cursor.getColumnIndex("image_json");
    if (index_imageJSON != -1 && !cursor.isNull(index_imageJSON)) {
      model.imageJSON = gsonNodeConverter.getModelValue(cursor.getString(index_imageJSON));
    } else {
      model.imageJSON = null;
    }
    int index_webColorNODE = cursor.getColumnIndex("web_color_json");
    if (index_webColorNODE != -1 && !cursor.isNull(index_webColorNODE)) {
      // The web_color_json text goes back through the node converter shared with image_json.
      model.webColorNODE = gsonNodeConverter.getModelValue(cursor.getString(index_webColorNODE));
    } else {
      model.webColorNODE = null;
    }
    int index_ownerEmail = cursor.getColumnIndex("ownerEmail");
    if (index_ownerEmail != -1 && !cursor.isNull(index_ownerEmail)) {
      model.ownerEmail = cursor.getString(index_ownerEmail);
    } else {
      model.ownerEmail = null;
    }
    int index_chromaReadingJSON = cursor.getColumnIndex("chromaReadingJSON");
    if (index_chromaReadingJSON != -1 && !cursor.isNull(index_chromaReadingJSON)) {
      model.chromaReadingJSON = chromaReadingConverter.getModelValue(cursor.getString(index_chromaReadingJSON));
    } else {
      model.chromaReadingJSON = null;
    }
    int index_displayOrder = cursor.getColumnIndex("displayOrder");
    if (index_displayOrder != -1 && !cursor.isNull(index_displayOrder)) {
      // The value goes through setDisplayOrder, and a missing or NULL column sets 0.0.
      model.setDisplayOrder(cursor.getDouble(index_displayOrder));
    } else {
      model.setDisplayOrder(0.0);
    }
  }

  @Override
  public final boolean exists(PaletteItem model, DatabaseWrapper wrapper) {
    // Counts the rows that match the model's Id condition, and the model exists when that count is
    // above zero.
    return new Select(Method.count()).from(PaletteItem.class).where(getPrimaryConditionClause(model)).count(wrapper) > 0;
  }

  @Override
  public final ConditionGroup getPrimaryConditionClause(PaletteItem model) {
    // The clause holds only the Id equality, so two models with the same Id are treated as the
    // same row whatever their other fields.
    ConditionGroup clause = ConditionGroup.clause();
    clause.and(PaletteItem_Table.Id.eq(model.getId()));
    return clause;
  }

  @Override
  public final PaletteItem newInstance() {
    // Returns an empty instance for loadFromCursor to fill.
    return new PaletteItem();
  }

  @Override
  public final BaseProperty getProperty(String columnName) {
    // Delegates to the table's lookup, so an unknown column name throws IllegalArgumentException.
    return PaletteItem_Table.getProperty(columnName);
  }
}
