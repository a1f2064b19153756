/*
 * Stand-in replacement for DBFlow 3 (served by no registry), written from this app's callers:
 * the entry point for a SELECT of all columns.
 */
package com.raizlabs.android.dbflow.sql.language;

public class SQLite {

    public static Select select() {
        return new Select();
    }
}
