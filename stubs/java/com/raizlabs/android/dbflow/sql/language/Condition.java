/*
 * Stand-in replacement for DBFlow 3 (served by no registry), written from this app's callers:
 * one column compared with a value or a list of values; a Boolean counts as 1 or 0.
 */
package com.raizlabs.android.dbflow.sql.language;

import android.database.DatabaseUtils;

import java.util.List;

/**
 * Values become ? parameters bound through args whenever args is given, where DBFlow 3 writes them
 * into the SQL text as escaped literals.
 */
public class Condition implements SQLCondition {
    private final String column;
    private final String operation;
    private final Object value;

    public Condition(String column, String operation, Object value) {
        this.column = column;
        this.operation = operation;
        this.value = value;
    }

    @Override
    public void appendConditionToQuery(StringBuilder query, List<Object> args) {
        query.append(column).append(operation);
        if (value instanceof Object[]) {
            query.append('(');
            Object[] values = (Object[]) value;
            for (int i = 0; i < values.length; i++) {
                if (i > 0) query.append(',');
                appendValue(query, values[i], args);
            }
            query.append(')');
        } else {
            appendValue(query, value, args);
        }
    }

    static void appendValue(StringBuilder query, Object value, List<Object> args) {
        if (value instanceof Boolean) {
            value = (Boolean) value ? 1 : 0;
        }
        if (value == null) {
            query.append("NULL");
        } else if (args != null) {
            query.append('?');
            args.add(value);
        } else if (value instanceof Number) {
            query.append(value);
        } else {
            query.append(DatabaseUtils.sqlEscapeString(value.toString()));
        }
    }
}
