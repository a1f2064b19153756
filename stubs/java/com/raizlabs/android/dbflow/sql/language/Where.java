/*
 * Stand-in replacement for DBFlow 3 (served by no registry), written from this app's callers:
 * the WHERE, ORDER BY, LIMIT and OFFSET of a statement, in whatever order they are called, and
 * its execution. Values go to SQLite as bound parameters; getQuery() gives the SQL with escaped
 * literals instead.
 */
package com.raizlabs.android.dbflow.sql.language;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.sql.queriable.AsyncQuery;
import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

import java.util.ArrayList;
import java.util.List;

public class Where<T> {
    private final Class<T> table;
    private final String head;
    private final ConditionGroup values;
    private final ConditionGroup conditions = new ConditionGroup();
    private final StringBuilder orderBy = new StringBuilder();
    private Integer limit;
    private Integer offset;

    Where(Class<T> table, String head, ConditionGroup values) {
        this.table = table;
        this.head = head;
        this.values = values;
    }

    public Where<T> and(SQLCondition condition) {
        conditions.and(condition);
        return this;
    }

    public Where<T> orderBy(IProperty property, boolean ascending) {
        orderBy.append(orderBy.length() == 0 ? " ORDER BY " : ",").append(property).append(ascending ? " ASC" : " DESC");
        return this;
    }

    public Where<T> limit(int limit) {
        this.limit = limit;
        return this;
    }

    public Where<T> offset(int offset) {
        this.offset = offset;
        return this;
    }

    public String getQuery() {
        return build(null);
    }

    private String build(List<Object> args) {
        StringBuilder query = new StringBuilder(head);
        if (values != null) values.appendConditionToQuery(query, args);
        if (!conditions.isEmpty()) {
            query.append(" WHERE ");
            conditions.appendConditionToQuery(query, args);
        }
        query.append(orderBy);
        if (limit != null || offset != null) {
            query.append(" LIMIT ");
            Condition.appendValue(query, limit != null ? limit : -1, args);
        }
        if (offset != null) {
            query.append(" OFFSET ");
            Condition.appendValue(query, offset, args);
        }
        return query.toString();
    }

    private DatabaseWrapper database() {
        return FlowManager.getModelAdapter(table).getWritableDatabase();
    }

    /**
     * DBFlow 3 runs the text of getQuery() with no bound arguments; here query(), count() and
     * execute() rebuild the SQL with ? parameters, so the text they run differs from what
     * getQuery() returns.
     */
    public Cursor query() {
        List<Object> args = new ArrayList<>();
        return database().rawQuery(build(args), args);
    }

    public List<T> queryList() {
        ModelAdapter<T> adapter = FlowManager.getModelAdapter(table);
        List<T> models = new ArrayList<>();
        try (Cursor cursor = query()) {
            while (cursor.moveToNext()) {
                T model = adapter.newInstance();
                adapter.loadFromCursor(cursor, model);
                models.add(model);
            }
        }
        return models;
    }

    public T querySingle() {
        List<T> models = limit(1).queryList();
        return models.isEmpty() ? null : models.get(0);
    }

    public long count(DatabaseWrapper wrapper) {
        List<Object> args = new ArrayList<>();
        try (SQLiteStatement statement = wrapper.compileStatement(build(args), args)) {
            return statement.simpleQueryForLong();
        }
    }

    public void execute() {
        List<Object> args = new ArrayList<>();
        try (SQLiteStatement statement = database().compileStatement(build(args), args)) {
            statement.executeUpdateDelete();
        }
    }

    public AsyncQuery<T> async() {
        return new AsyncQuery<>(this, FlowManager.getDatabaseForTable(table));
    }
}
