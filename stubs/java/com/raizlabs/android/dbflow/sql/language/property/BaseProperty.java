/*
 * Stand-in replacement for DBFlow 3 (served by no registry), written from this app's callers:
 * a table column, written quoted in SQL and plain as a ContentValues key.
 */
package com.raizlabs.android.dbflow.sql.language.property;

import com.raizlabs.android.dbflow.sql.QueryBuilder;
import com.raizlabs.android.dbflow.sql.language.Condition;

public class BaseProperty implements IProperty {
    private final String columnName;

    public BaseProperty(Class<?> table, String columnName) {
        this.columnName = columnName;
    }

    public String getCursorKey() {
        return columnName;
    }

    Condition condition(String operation, Object value) {
        return new Condition(toString(), operation, value);
    }

    @Override
    public String toString() {
        return QueryBuilder.quoteIfNeeded(columnName);
    }
}
