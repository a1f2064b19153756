/*
 * Stand-in replacement for DBFlow 3 (served by no registry), written from this app's callers:
 * a column of a SELECT or ORDER BY; its toString() is its SQL.
 */
package com.raizlabs.android.dbflow.sql.language.property;

public interface IProperty {
}
