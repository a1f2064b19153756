/*
 * Stand-in replacement for DBFlow 3 (served by no registry), written from this app's callers:
 * the table of a SELECT or DELETE.
 */
package com.raizlabs.android.dbflow.sql.language;

import com.raizlabs.android.dbflow.config.FlowManager;

public class From<T> {
    private final Class<T> table;
    private final String head;

    From(Class<T> table, String verb) {
        this.table = table;
        this.head = verb + FlowManager.getModelAdapter(table).getTableName();
    }

    public Where<T> where(SQLCondition... conditions) {
        Where<T> where = new Where<>(table, head, null);
        for (SQLCondition condition : conditions) {
            where.and(condition);
        }
        return where;
    }

    public Where<T> limit(int limit) {
        return where().limit(limit);
    }
}
