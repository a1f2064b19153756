/*
 * DBFlow model adapter that maps Palette objects to and from the `palettes` SQLite table. Writes
 * go through either ContentValues or a prepared statement whose nine ? slots follow the column
 * order of the INSERT text. Reads go through loadFromCursor. All three paths convert the three
 * Date fields with the one DateConverter taken from the DatabaseHolder at construction. Column
 * keys and the property lookup come from Palette_Table, so a column added there also needs a place
 * in each bind method, both INSERT strings, the CREATE TABLE text and loadFromCursor, in the same
 * order.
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

import java.util.Date;

/**
 * Adapter {@link com.welnemex.application.chroma.datamodel.v2.Palette} for DBFlow
 */
@SuppressWarnings("all")
public final class Palette_Adapter extends ModelAdapter<Palette> {
  /**
   * Converter registered in the holder for Date, used for all three timestamp columns in both
   * directions; the cast throws ClassCastException if the holder returns a converter of another
   * type.
   */
  private final DateConverter global_typeConverterDateConverter;

  /**
   * Creates the adapter
   * @param databaseDefinition databaseDefinition to use
   */
  public Palette_Adapter(DatabaseHolder holder, DatabaseDefinition databaseDefinition) {
    super(databaseDefinition);
    global_typeConverterDateConverter = (DateConverter)holder.getTypeConverterForClass(Date.class);
  }

  @Override
  public final Class<Palette> getModelClass() {
    return Palette.class;
  }

  @Override
  public final String getTableName() {
    return "`palettes`";
  }

  @Override
  public final IProperty[] getAllColumnProperties() {
    return Palette_Table.getAllColumnProperties();
  }

  @Override
  public final void bindToInsertValues(ContentValues values, Palette model) {
    // All nine columns are written, with putNull for null values rather than leaving the key out,
    // so anything built from these values sets such a column to NULL instead of omitting it.
    if (model.getId() != null) {
      values.put(Palette_Table.Id.getCursorKey(), model.getId());
    } else {
      values.putNull(Palette_Table.Id.getCursorKey());
    }
    if (model.getNotes() != null) {
      values.put(Palette_Table.notes.getCursorKey(), model.getNotes());
    } else {
      values.putNull(Palette_Table.notes.getCursorKey());
    }
    if (model.getName() != null) {
      values.put(Palette_Table.name.getCursorKey(), model.getName());
    } else {
      values.putNull(Palette_Table.name.getCursorKey());
    }
    // Booleans are stored as INTEGER 1 or 0; loadFromCursor reads only exactly 1 back as true.
    values.put(Palette_Table.isDeleted.getCursorKey(), model.isDeleted ? 1 : 0);
    values.put(Palette_Table.isSynced.getCursorKey(), model.isSynced ? 1 : 0);
    // Each Date is converted to a Long only when present; a null Date skips the converter and
    // becomes a NULL column.
    Long locallyCreatedAtRef = null;
    if (model.locallyCreatedAt != null) {
      locallyCreatedAtRef = global_typeConverterDateConverter.getDBValue(model.locallyCreatedAt);
    }
    if (locallyCreatedAtRef != null) {
      values.put(Palette_Table.locallyCreatedAt.getCursorKey(), locallyCreatedAtRef);
    } else {
      values.putNull(Palette_Table.locallyCreatedAt.getCursorKey());
    }
    Long locallyUpdatedAtRef = null;
    if (model.locallyUpdatedAt != null) {
      locallyUpdatedAtRef = global_typeConverterDateConverter.getDBValue(model.locallyUpdatedAt);
    }
    if (locallyUpdatedAtRef != null) {
      values.put(Palette_Table.locallyUpdatedAt.getCursorKey(), locallyUpdatedAtRef);
    } else {
      values.putNull(Palette_Table.locallyUpdatedAt.getCursorKey());
    }
    Long lastViewedAtRef = null;
    if (model.lastViewedAt != null) {
      lastViewedAtRef = global_typeConverterDateConverter.getDBValue(model.lastViewedAt);
    }
    if (lastViewedAtRef != null) {
      values.put(Palette_Table.lastViewedAt.getCursorKey(), lastViewedAtRef);
    } else {
      values.putNull(Palette_Table.lastViewedAt.getCursorKey());
    }
    if (model.ownerEmail != null) {
      values.put(Palette_Table.ownerEmail.getCursorKey(), model.ownerEmail);
    } else {
      values.putNull(Palette_Table.ownerEmail.getCursorKey());
    }
  }

  @Override
  public final void bindToContentValues(ContentValues values, Palette model) {
    // Insert values and general content values are identical here, Id included, so both write all
    // nine columns.
    bindToInsertValues(values, model);
  }

  @Override
  public final void bindToInsertStatement(DatabaseStatement statement, Palette model, int start) {
    // Slot n + start receives column n of the INSERT query: with start 0, Id binds to 1, the
    // booleans to 4 and 5, the dates to 6 through 8 and ownerEmail to 9; a nonzero start shifts
    // all nine past parameters bound earlier in the same statement.
    if (model.getId() != null) {
      statement.bindString(1 + start, model.getId());
    } else {
      statement.bindNull(1 + start);
    }
    if (model.getNotes() != null) {
      statement.bindString(2 + start, model.getNotes());
    } else {
      statement.bindNull(2 + start);
    }
    if (model.getName() != null) {
      statement.bindString(3 + start, model.getName());
    } else {
      statement.bindNull(3 + start);
    }
    statement.bindLong(4 + start, model.isDeleted ? 1L : 0L);
    statement.bindLong(5 + start, model.isSynced ? 1L : 0L);
    Long locallyCreatedAtRef = null;
    if (model.locallyCreatedAt != null) {
      locallyCreatedAtRef = global_typeConverterDateConverter.getDBValue(model.locallyCreatedAt);
    }
    if (locallyCreatedAtRef != null) {
      statement.bindLong(6 + start, locallyCreatedAtRef);
    } else {
      statement.bindNull(6 + start);
    }
    Long locallyUpdatedAtRef = null;
    if (model.locallyUpdatedAt != null) {
      locallyUpdatedAtRef = global_typeConverterDateConverter.getDBValue(model.locallyUpdatedAt);
    }
    if (locallyUpdatedAtRef != null) {
      statement.bindLong(7 + start, locallyUpdatedAtRef);
    } else {
      statement.bindNull(7 + start);
    }
    Long lastViewedAtRef = null;
    if (model.lastViewedAt != null) {
      lastViewedAtRef = global_typeConverterDateConverter.getDBValue(model.lastViewedAt);
    }
    if (lastViewedAtRef != null) {
      statement.bindLong(8 + start, lastViewedAtRef);
    } else {
      statement.bindNull(8 + start);
    }
    if (model.ownerEmail != null) {
      statement.bindString(9 + start, model.ownerEmail);
    } else {
      statement.bindNull(9 + start);
    }
  }

  @Override
  public final void bindToStatement(DatabaseStatement statement, Palette model) {
    // Plain statement binding uses offset 0, matching the nine ? placeholders of the INSERT
    // strings below.
    bindToInsertStatement(statement, model, 0);
  }

  @Override
  public final String getInsertStatementQuery() {
    // The column list order here defines the positions bindToInsertStatement writes to; both query
    // methods return the same text.
    return "INSERT INTO `palettes`(`Id`,`notes`,`name`,`isDeleted`,`isSynced`,`locallyCreatedAt`,`locallyUpdatedAt`,`lastViewedAt`,`ownerEmail`) VALUES (?,?,?,?,?,?,?,?,?)";
  }

  @Override
  public final String getCompiledStatementQuery() {
    return "INSERT INTO `palettes`(`Id`,`notes`,`name`,`isDeleted`,`isSynced`,`locallyCreatedAt`,`locallyUpdatedAt`,`lastViewedAt`,`ownerEmail`) VALUES (?,?,?,?,?,?,?,?,?)";
  }

  @Override
  public final String getCreationQuery() {
    // Id is the TEXT primary key, and IF NOT EXISTS makes rerunning this on an existing database
    // leave the table and its rows untouched.
    return "CREATE TABLE IF NOT EXISTS `palettes`(`Id` TEXT,`notes` TEXT,`name` TEXT,`isDeleted` INTEGER,`isSynced` INTEGER,`locallyCreatedAt` INTEGER,`locallyUpdatedAt` INTEGER,`lastViewedAt` INTEGER,`ownerEmail` TEXT, PRIMARY KEY(`Id`));";
  }

  @Override
  public final void loadFromCursor(Cursor cursor, Palette model) {
    // Columns are looked up by name, so the cursor may hold any column order or subset; a column
    // that is missing (index -1) or NULL resets its field to null or false, so a reused model
    // never keeps values from an earlier row.
    int index_Id = cursor.getColumnIndex("Id");
    if (index_Id != -1 && !cursor.isNull(index_Id)) {
      model.setId(cursor.getString(index_Id));
    } else {
      model.setId(null);
    }
    int index_notes = cursor.getColumnIndex("notes");
    if (index_notes != -1 && !cursor.isNull(index_notes)) {
      model.setNotes(cursor.getString(index_notes));
    } else {
      model.setNotes(null);
    }
    int index_name = cursor.getColumnIndex("name");
    if (index_name != -1 && !cursor.isNull(index_name)) {
      model.setName(cursor.getString(index_name));
    } else {
      model.setName(null);
    }
    int index_isDeleted = cursor.getColumnIndex("isDeleted");
    if (index_isDeleted != -1 && !cursor.isNull(index_isDeleted)) {
      // Only a stored value of exactly 1 reads as true; 0, 2 or any other integer reads as false.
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
      // Stored Long is turned back into a Date through the same converter used on write.
      model.locallyCreatedAt = global_typeConverterDateConverter.getModelValue(cursor.getLong(index_locallyCreatedAt));
    } else {
      model.locallyCreatedAt = null;
    }
    int index_locallyUpdatedAt = cursor.getColumnIndex("locallyUpdatedAt");
    if (index_locallyUpdatedAt != -1 && !cursor.isNull(index_locallyUpdatedAt)) {
      model.locallyUpdatedAt = global_typeConverterDateConverter.getModelValue(cursor.getLong(index_locallyUpdatedAt));
    } else {
      model.locallyUpdatedAt = null;
    }
    int index_lastViewedAt = cursor.getColumnIndex("lastViewedAt");
    if (index_lastViewedAt != -1 && !cursor.isNull(index_lastViewedAt)) {
      model.lastViewedAt = global_typeConverterDateConverter.getModelValue(cursor.getLong(index_lastViewedAt));
    } else {
      model.lastViewedAt = null;
    }
    int index_ownerEmail = cursor.getColumnIndex("ownerEmail");
    if (index_ownerEmail != -1 && !cursor.isNull(index_ownerEmail)) {
      model.ownerEmail = cursor.getString(index_ownerEmail);
    } else {
      model.ownerEmail = null;
    }
  }

  @Override
  public final boolean exists(Palette model, DatabaseWrapper wrapper) {
    // Counts rows whose Id equals the model's Id and reports true when that count is above zero.
    return new Select(Method.count()).from(Palette.class).where(getPrimaryConditionClause(model)).count(wrapper) > 0;
  }

  @Override
  public final ConditionGroup getPrimaryConditionClause(Palette model) {
    ConditionGroup clause = ConditionGroup.clause();
    // The clause uses Id alone, the only primary key column in the CREATE TABLE text, so exists
    // and anything else driven by this clause match on it.
    clause.and(Palette_Table.Id.eq(model.getId()));
    return clause;
  }

  @Override
  public final Palette newInstance() {
    return new Palette();
  }

  @Override
  public final BaseProperty getProperty(String name) {
    return Palette_Table.getProperty(name);
  }
}
