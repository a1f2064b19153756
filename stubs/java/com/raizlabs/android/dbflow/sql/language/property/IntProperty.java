/*
 * Stand-in replacement for DBFlow 3 (served by no registry), written from this app's callers:
 * an integer column, compared for equality or membership.
 */
package com.raizlabs.android.dbflow.sql.language.property;

import com.raizlabs.android.dbflow.sql.language.Condition;

public class IntProperty extends BaseProperty {

    public IntProperty(Class<?> table, String columnName) {
        super(table, columnName);
    }

    public Condition eq(int value) {
        return condition("=", value);
    }

    public Condition in(int first, int... rest) {
        Object[] values = new Object[rest.length + 1];
        values[0] = first;
        for (int i = 0; i < rest.length; i++) {
            values[i + 1] = rest[i];
        }
        return condition(" IN ", values);
    }
}
