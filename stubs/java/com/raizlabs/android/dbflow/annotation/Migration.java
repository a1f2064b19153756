/*
 * Stand-in replacement for DBFlow 3 (served by no registry), written from this app's callers:
 * marks a migration class; the generated database class lists each one under its version.
 */
package com.raizlabs.android.dbflow.annotation;

public @interface Migration {
    int version();

    Class<?> database();
}
