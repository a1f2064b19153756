/*
 * Stand-in replacement for DBFlow 3 (served by no registry), written from this app's callers:
 * a real column, compared by size.
 */
package com.raizlabs.android.dbflow.sql.language.property;

import com.raizlabs.android.dbflow.sql.language.Condition;

public class DoubleProperty extends BaseProperty {

    public DoubleProperty(Class<?> table, String columnName) {
        super(table, columnName);
    }

    public Condition greaterThan(double value) {
        return condition(">", value);
    }

    public Condition lessThan(double value) {
        return condition("<", value);
    }
}
