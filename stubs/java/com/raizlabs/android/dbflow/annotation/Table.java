/*
 * Stand-in replacement for DBFlow 3 (served by no registry), written from this app's callers:
 * marks a model class; its generated adapter holds the table.
 */
package com.raizlabs.android.dbflow.annotation;

public @interface Table {
    Class<?> database();

    boolean allFields() default false;
}
