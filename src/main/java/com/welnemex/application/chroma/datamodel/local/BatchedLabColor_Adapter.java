/*
 * Maps BatchedLabColor to the batched_lab_colors table for DBFlow. The ContentValues and statement
 * binding paths both write the same thirteen columns, in the order given by the insert query.
 * loadFromCursor reads each column back by name, using a default when it is missing. exists and
 * getPrimaryConditionClause find a row by Id alone.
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

public final class BatchedLabColor_Adapter extends ModelAdapter<BatchedLabColor> {

    /**
     * Only the database definition is passed on to the base adapter.
     */
    public BatchedLabColor_Adapter(DatabaseHolder holder, DatabaseDefinition databaseDefinition) {
        super(databaseDefinition);
    }

    @Override
    public final Class<BatchedLabColor> getModelClass() {
        return BatchedLabColor.class;
    }

    @Override
    public final String getTableName() {
        // The backticks quote the table name for SQL, matching the quoted names in the queries
        // below.
        return "`batched_lab_colors`";
    }

    @Override
    public final IProperty[] getAllColumnProperties() {
        return BatchedLabColor_Table.getAllColumnProperties();
    }

    /**
     * Keys come from each property's cursor key. The product reference is not a column, so a
     * reloaded model relies on getProduct's query.
     */
    public final void bindToInsertValues(ContentValues values, BatchedLabColor model) {
        values.put(BatchedLabColor_Table.Id.getCursorKey(), model.Id);
        values.put(BatchedLabColor_Table.d50L.getCursorKey(), model.d50L);
        values.put(BatchedLabColor_Table.d50A.getCursorKey(), model.d50A);
        values.put(BatchedLabColor_Table.d50B.getCursorKey(), model.d50B);
        values.put(BatchedLabColor_Table.adjd50L.getCursorKey(), model.adjd50L);
        values.put(BatchedLabColor_Table.adjd50A.getCursorKey(), model.adjd50A);
        values.put(BatchedLabColor_Table.adjd50B.getCursorKey(), model.adjd50B);
        values.put(BatchedLabColor_Table.comp.getCursorKey(), model.comp);
        // A missing string is written with an explicit putNull, so the column holds SQL NULL
        // rather than being left out.
        if (model.batch != null) {
            values.put(BatchedLabColor_Table.batch.getCursorKey(), model.batch);
        } else {
            values.putNull(BatchedLabColor_Table.batch.getCursorKey());
        }

        if (model.hex != null) {
            values.put(BatchedLabColor_Table.hex.getCursorKey(), model.hex);
        } else {
            values.putNull(BatchedLabColor_Table.hex.getCursorKey());
        }

        values.put(BatchedLabColor_Table.owningCompositionDetailPosition.getCursorKey(), model.owningCompositionDetailPosition);
        values.put(BatchedLabColor_Table.owningProductUUID.getCursorKey(), model.owningProductUUID);
        values.put(BatchedLabColor_Table.owningSavedFilterUUID.getCursorKey(), model.owningSavedFilterUUID);
    }

    @Override
    public final void bindToContentValues(ContentValues values, BatchedLabColor model) {
        // Updates reuse the insert values, Id included, so the key column is rewritten with its
        // current value.
        bindToInsertValues(values, model);
    }

    @Override
    public final void bindToInsertStatement(DatabaseStatement sqLiteStatement, BatchedLabColor model, int start) {
        // Each position is 1-based and offset by start, and must follow the column list in
        // getInsertStatementQuery. For example, with start 0, Id binds at 1 and
        // owningSavedFilterUUID binds at 13. Reordering a column means changing the query and this
        // method together.
        sqLiteStatement.bindLong(start + 1, model.Id);
        sqLiteStatement.bindDouble(start + 2, model.d50L);
        sqLiteStatement.bindDouble(start + 3, model.d50A);
        sqLiteStatement.bindDouble(start + 4, model.d50B);
        sqLiteStatement.bindDouble(start + 5, model.adjd50L);
        sqLiteStatement.bindDouble(start + 6, model.adjd50A);
        sqLiteStatement.bindDouble(start + 7, model.adjd50B);
        // comp is bound as a double to match its REAL column.
        sqLiteStatement.bindDouble(start + 8, model.comp);
        if (model.batch != null) {
            // batch and hex fall back to bindNull, matching the putNull handling in
            // bindToInsertValues.
            sqLiteStatement.bindString(start + 9, model.batch);
        } else {
            sqLiteStatement.bindNull(start + 9);
        }
        if (model.hex != null) {
            sqLiteStatement.bindString(start + 10, model.hex);
        } else {
            sqLiteStatement.bindNull(start + 10);
        }
        sqLiteStatement.bindLong(start + 11, model.owningCompositionDetailPosition);
        sqLiteStatement.bindLong(start + 12, model.owningProductUUID);
        sqLiteStatement.bindLong(start + 13, model.owningSavedFilterUUID);
    }

    @Override
    public final void bindToStatement(DatabaseStatement sqLiteStatement, BatchedLabColor model) {
        // A single-row statement starts its binding at offset 0.
        bindToInsertStatement(sqLiteStatement, model, 0);
    }

    @Override
    public final String getInsertStatementQuery() {
        return "INSERT INTO `batched_lab_colors`(`Id`,`d50L`,`d50A`,`d50B`,`adjd50L`,`adjd50A`,`adjd50B`,`comp`,`batch`,`hex`,`owningCompositionDetailPosition`,`owningProductUUID`,`owningSavedFilterUUID`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
    }

    @Override
    public final String getCompiledStatementQuery() {
        // This is the same text as the plain insert query. It has no conflict clause, so inserting
        // an Id that already exists violates the PRIMARY KEY.
        return "INSERT INTO `batched_lab_colors`(`Id`,`d50L`,`d50A`,`d50B`,`adjd50L`,`adjd50A`,`adjd50B`,`comp`,`batch`,`hex`,`owningCompositionDetailPosition`,`owningProductUUID`,`owningSavedFilterUUID`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
    }

    @Override
    public final String getCreationQuery() {
        // Id is declared INTEGER PRIMARY KEY, so SQLite stores the bound hash value, including a
        // negative one, as the row key. Every double field maps to a REAL column.
        return "CREATE TABLE IF NOT EXISTS `batched_lab_colors`(`Id` INTEGER,`d50L` REAL,`d50A` REAL,`d50B` REAL,`adjd50L` REAL,`adjd50A` REAL,`adjd50B` REAL,`comp` REAL,`batch` TEXT,`hex` TEXT,`owningCompositionDetailPosition` INTEGER,`owningProductUUID` INTEGER,`owningSavedFilterUUID` INTEGER, PRIMARY KEY(`Id`));";
    }

    @Override
    public final void loadFromCursor(Cursor cursor, BatchedLabColor model) {
        // getColumnIndex returns -1 when a column is not in the cursor's projection. A partial
        // query then leaves that field at its default of 0 or null instead of failing.
        int index = cursor.getColumnIndex("Id");
        if (index != -1 && !cursor.isNull(index)) {
            model.Id = cursor.getInt(index);
        } else {
            // A missing or NULL Id becomes 0, which can clash with any real row whose hash is 0.
            model.Id = 0;
        }

        index = cursor.getColumnIndex("d50L");
        if (index != -1 && !cursor.isNull(index)) {
            model.d50L = cursor.getDouble(index);
        } else {
            model.d50L = 0D;
        }

        index = cursor.getColumnIndex("d50A");
        if (index != -1 && !cursor.isNull(index)) {
            model.d50A = cursor.getDouble(index);
        } else {
            model.d50A = 0D;
        }

        index = cursor.getColumnIndex("d50B");
        if (index != -1 && !cursor.isNull(index)) {
            model.d50B = cursor.getDouble(index);
        } else {
            model.d50B = 0D;
        }

        index = cursor.getColumnIndex("adjd50L");
        if (index != -1 && !cursor.isNull(index)) {
            model.adjd50L = cursor.getDouble(index);
        } else {
            model.adjd50L = 0D;
        }

        index = cursor.getColumnIndex("adjd50A");
        if (index != -1 && !cursor.isNull(index)) {
            model.adjd50A = cursor.getDouble(index);
        } else {
            model.adjd50A = 0D;
        }

        index = cursor.getColumnIndex("adjd50B");
        if (index != -1 && !cursor.isNull(index)) {
            model.adjd50B = cursor.getDouble(index);
        } else {
            model.adjd50B = 0D;
        }

        index = cursor.getColumnIndex("comp");
        if (index != -1 && !cursor.isNull(index)) {
            model.comp = cursor.getDouble(index);
        } else {
            model.comp = 0D;
        }

        index = cursor.getColumnIndex("batch");
        if (index != -1 && !cursor.isNull(index)) {
            // The "-100" marker round-trips as ordinary text.
            model.batch = cursor.getString(index);
        } else {
            // A NULL batch comes back as null, for which hasUnadjustedColor returns false.
            model.batch = null;
        }

        index = cursor.getColumnIndex("hex");
        if (index != -1 && !cursor.isNull(index)) {
            model.hex = cursor.getString(index);
        } else {
            model.hex = null;
        }

        index = cursor.getColumnIndex("owningCompositionDetailPosition");
        if (index != -1 && !cursor.isNull(index)) {
            model.owningCompositionDetailPosition = cursor.getInt(index);
        } else {
            model.owningCompositionDetailPosition = 0;
        }

        index = cursor.getColumnIndex("owningProductUUID");
        if (index != -1 && !cursor.isNull(index)) {
            model.owningProductUUID = cursor.getInt(index);
        } else {
            model.owningProductUUID = 0;
        }

        index = cursor.getColumnIndex("owningSavedFilterUUID");
        if (index != -1 && !cursor.isNull(index)) {
            model.owningSavedFilterUUID = cursor.getInt(index);
        } else {
            model.owningSavedFilterUUID = 0;
        }
    }

    @Override
    public final boolean exists(BatchedLabColor model, DatabaseWrapper wrapper) {
        // Counts the rows that match the Id condition; any count above zero means the row is
        // present.
        return new Select(Method.count()).from(BatchedLabColor.class).where(getPrimaryConditionClause(model)).count(wrapper) > 0;
    }

    @Override
    public final ConditionGroup getPrimaryConditionClause(BatchedLabColor model) {
        ConditionGroup clause = ConditionGroup.clause();
        // The Id is the only key column, so the remaining fields play no part in matching a row.
        clause.and(BatchedLabColor_Table.Id.eq(model.Id));
        return clause;
    }

    @Override
    public final BatchedLabColor newInstance() {
        // The package-private constructor can be reached here because the adapter shares the
        // model's package.
        return new BatchedLabColor();
    }

    @Override
    public final BaseProperty getProperty(String name) {
        // Unknown names make the table lookup throw IllegalArgumentException.
        return BatchedLabColor_Table.getProperty(name);
    }
}
