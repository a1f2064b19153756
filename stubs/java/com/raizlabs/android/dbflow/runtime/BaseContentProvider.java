/*
 * Stand-in replacement for DBFlow 3 (served by no registry), written from this app's callers:
 * only the column-name resolver that the generated *_Table classes declare (no content provider is used).
 */
package com.raizlabs.android.dbflow.runtime;

import com.raizlabs.android.dbflow.sql.language.property.IProperty;

public abstract class BaseContentProvider {

    public interface PropertyConverter {
        IProperty fromName(String columnName);
    }
}
