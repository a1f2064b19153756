/*
 * Stand-in replacement for DBFlow 3 (served by no registry), written from this app's callers:
 * the base of the generated *_Adapter classes, which bind a model to its table's columns; this
 * class saves, inserts, updates and loads through them. Its type parameter is unbounded, as
 * PaletteItem_Adapter's Model overloads need.
 */
package com.raizlabs.android.dbflow.structure;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.raizlabs.android.dbflow.config.DatabaseDefinition;
import com.raizlabs.android.dbflow.sql.QueryBuilder;
import com.raizlabs.android.dbflow.sql.language.ConditionGroup;
import com.raizlabs.android.dbflow.sql.language.property.BaseProperty;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.structure.database.DatabaseStatement;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Saves, inserts and updates go through the generated bindings but send no model-change
 * notification afterwards, unlike DBFlow 3, which announces each save, insert and update to its
 * model-change observers.
 */
public abstract class ModelAdapter<T> {
    private final DatabaseDefinition databaseDefinition;

    public ModelAdapter(DatabaseDefinition databaseDefinition) {
        this.databaseDefinition = databaseDefinition;
    }

    public abstract Class<T> getModelClass();

    public abstract String getTableName();

    public abstract IProperty[] getAllColumnProperties();

    public abstract void bindToInsertValues(ContentValues values, T model);

    public abstract void bindToContentValues(ContentValues values, T model);

    public abstract void bindToInsertStatement(DatabaseStatement statement, T model, int start);

    public abstract void bindToStatement(DatabaseStatement statement, T model);

    public abstract String getInsertStatementQuery();

    public abstract String getCompiledStatementQuery();

    public abstract String getCreationQuery();

    public abstract void loadFromCursor(Cursor cursor, T model);

    public abstract boolean exists(T model, DatabaseWrapper wrapper);

    public abstract ConditionGroup getPrimaryConditionClause(T model);

    public abstract T newInstance();

    public abstract BaseProperty getProperty(String columnName);

    public DatabaseWrapper getWritableDatabase() {
        return databaseDefinition.getWritableDatabase();
    }

    public void save(T model, DatabaseWrapper wrapper) {
        if (!exists(model, wrapper) || update(model, wrapper) == 0) {
            insert(model, wrapper);
        }
    }

    public void insert(T model, DatabaseWrapper wrapper) {
        try (SQLiteStatement statement = wrapper.compileStatement(getInsertStatementQuery(), Collections.emptyList())) {
            bindToInsertStatement(new DatabaseStatement(statement), model, 0);
            statement.executeInsert();
        }
    }

    public int update(T model, DatabaseWrapper wrapper) {
        ContentValues values = new ContentValues();
        bindToContentValues(values, model);
        StringBuilder query = new StringBuilder("UPDATE ").append(getTableName()).append(" SET ");
        List<Object> args = new ArrayList<>();
        for (String key : values.keySet()) {
            if (!args.isEmpty()) query.append(',');
            query.append(QueryBuilder.quoteIfNeeded(key)).append("=?");
            args.add(values.get(key));
        }
        query.append(" WHERE ");
        getPrimaryConditionClause(model).appendConditionToQuery(query, args);
        try (SQLiteStatement statement = wrapper.compileStatement(query.toString(), args)) {
            return statement.executeUpdateDelete();
        }
    }
}
