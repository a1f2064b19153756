/*
 * Stand-in replacement for DBFlow 3 (served by no registry), written from this app's callers:
 * the SET part of an UPDATE.
 */
package com.raizlabs.android.dbflow.sql.language;

import com.raizlabs.android.dbflow.config.FlowManager;

public class Set<T> {
    private final Class<T> table;
    private final ConditionGroup values = new ConditionGroup();

    Set(Class<T> table, SQLCondition... conditions) {
        this.table = table;
        for (SQLCondition condition : conditions) {
            values.add(",", condition);
        }
    }

    public Where<T> where(SQLCondition... conditions) {
        Where<T> where = new Where<>(table, "UPDATE " + FlowManager.getModelAdapter(table).getTableName() + " SET ", values);
        for (SQLCondition condition : conditions) {
            where.and(condition);
        }
        return where;
    }
}
