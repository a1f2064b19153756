/*
 * Stand-in replacement for DBFlow 3 (served by no registry), written from this app's callers:
 * SELECT of the given columns, or of all.
 */
package com.raizlabs.android.dbflow.sql.language;

import com.raizlabs.android.dbflow.sql.language.property.IProperty;

public class Select {
    private final String columns;

    public Select(IProperty... properties) {
        StringBuilder columns = new StringBuilder();
        for (IProperty property : properties) {
            if (columns.length() > 0) columns.append(',');
            columns.append(property);
        }
        this.columns = columns.length() > 0 ? columns.toString() : "*";
    }

    public <T> From<T> from(Class<T> table) {
        return new From<>(table, "SELECT " + columns + " FROM ");
    }
}
