/*
 * Stand-in replacement for DBFlow 3 (served by no registry), written from this app's callers:
 * DELETE of a table's rows.
 */
package com.raizlabs.android.dbflow.sql.language;

public class Delete {

    public <T> From<T> from(Class<T> table) {
        return new From<>(table, "DELETE FROM ");
    }
}
