/*
 * Stand-in replacement for DBFlow 3 (served by no registry), written from this app's callers:
 * quotes a column or table name with backticks.
 */
package com.raizlabs.android.dbflow.sql;

public class QueryBuilder {

    public static String quoteIfNeeded(String name) {
        if (name != null && !(name.startsWith("`") && name.endsWith("`"))) {
            return "`" + name + "`";
        }
        return name;
    }
}
