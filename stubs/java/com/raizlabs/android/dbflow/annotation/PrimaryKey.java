/*
 * Stand-in replacement for DBFlow 3 (served by no registry), written from this app's callers:
 * marks the key field; the generated adapter holds the key.
 */
package com.raizlabs.android.dbflow.annotation;

public @interface PrimaryKey {
}
