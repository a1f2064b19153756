/*
 * Stand-in replacement for DBFlow 3 (served by no registry), written from this app's callers:
 * marks the database class; the generated AppDatabasecolor_muse_Database carries its name and version.
 */
package com.raizlabs.android.dbflow.annotation;

public @interface Database {
    String name();

    int version();
}
