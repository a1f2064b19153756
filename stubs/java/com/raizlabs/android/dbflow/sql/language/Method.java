/*
 * Stand-in replacement for DBFlow 3 (served by no registry), written from this app's callers:
 * the COUNT(*) column.
 */
package com.raizlabs.android.dbflow.sql.language;

import com.raizlabs.android.dbflow.sql.language.property.IProperty;

public class Method implements IProperty {

    public static Method count() {
        return new Method();
    }

    @Override
    public String toString() {
        return "COUNT(*)";
    }
}
