/*
 * Stand-in replacement for DBFlow 3 (served by no registry), written from this app's callers:
 * a part of a WHERE or SET clause.
 */
package com.raizlabs.android.dbflow.sql.language;

import java.util.List;

public interface SQLCondition {

    /**
     * Appends this condition. Its values go into args as bound parameters, or, when args is null,
     * into the SQL as escaped literals.
     */
    void appendConditionToQuery(StringBuilder query, List<Object> args);
}
