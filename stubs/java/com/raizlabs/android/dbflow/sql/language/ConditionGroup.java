/*
 * Stand-in replacement for DBFlow 3 (served by no registry), written from this app's callers:
 * conditions joined by AND or OR; a group inside another is put in parentheses.
 */
package com.raizlabs.android.dbflow.sql.language;

import java.util.ArrayList;
import java.util.List;

public class ConditionGroup implements SQLCondition {
    private final List<SQLCondition> conditions = new ArrayList<>();
    private final List<String> separators = new ArrayList<>();

    public static ConditionGroup clause() {
        return new ConditionGroup();
    }

    public ConditionGroup and(SQLCondition condition) {
        return add(" AND ", condition);
    }

    public ConditionGroup orAll(List<SQLCondition> conditions) {
        for (SQLCondition condition : conditions) {
            add(" OR ", condition);
        }
        return this;
    }

    ConditionGroup add(String separator, SQLCondition condition) {
        separators.add(separator);
        conditions.add(condition);
        return this;
    }

    boolean isEmpty() {
        return conditions.isEmpty();
    }

    @Override
    public void appendConditionToQuery(StringBuilder query, List<Object> args) {
        for (int i = 0; i < conditions.size(); i++) {
            if (i > 0) query.append(separators.get(i));
            SQLCondition condition = conditions.get(i);
            if (condition instanceof ConditionGroup) query.append('(');
            condition.appendConditionToQuery(query, args);
            if (condition instanceof ConditionGroup) query.append(')');
        }
    }
}
