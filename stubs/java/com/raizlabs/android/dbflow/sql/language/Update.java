/*
 * Stand-in replacement for DBFlow 3 (served by no registry), written from this app's callers:
 * UPDATE of a table's rows.
 */
package com.raizlabs.android.dbflow.sql.language;

public class Update<T> {
    private final Class<T> table;

    public Update(Class<T> table) {
        this.table = table;
    }

    public Set<T> set(SQLCondition... conditions) {
        return new Set<>(table, conditions);
    }
}
