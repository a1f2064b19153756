/*
 * Stand-in replacement for DBFlow 3 (served by no registry), written from this app's callers:
 * marks a column field; the generated adapter holds the column.
 */
package com.raizlabs.android.dbflow.annotation;

public @interface Column {
    String name() default "";
}
