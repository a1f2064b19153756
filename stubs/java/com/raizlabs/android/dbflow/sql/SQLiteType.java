/*
 * Stand-in replacement for DBFlow 3 (served by no registry), written from this app's callers:
 * the SQLite column type a migration adds.
 */
package com.raizlabs.android.dbflow.sql;

public enum SQLiteType {
    TEXT
}
