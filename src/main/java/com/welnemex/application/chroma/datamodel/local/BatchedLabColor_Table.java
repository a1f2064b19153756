/*
 * Declares one typed column property for each persisted field of BatchedLabColor. The adapter uses
 * these for cursor keys and for the Id condition, and queries elsewhere use them to build typed
 * conditions. getProperty resolves a column name to its property, and getAllColumnProperties lists
 * every column in insert order.
 */
package com.welnemex.application.chroma.datamodel.local;

import com.raizlabs.android.dbflow.runtime.BaseContentProvider;
import com.raizlabs.android.dbflow.sql.QueryBuilder;
import com.raizlabs.android.dbflow.sql.language.property.BaseProperty;
import com.raizlabs.android.dbflow.sql.language.property.DoubleProperty;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.sql.language.property.IntProperty;
import com.raizlabs.android.dbflow.sql.language.property.Property;

public final class BatchedLabColor_Table {
    /**
     * Id is the primary key column that getPrimaryConditionClause compares against.
     */
    public static final IntProperty Id = new IntProperty(BatchedLabColor.class, "Id");

    public static final DoubleProperty d50L = new DoubleProperty(BatchedLabColor.class, "d50L");

    public static final DoubleProperty d50A = new DoubleProperty(BatchedLabColor.class, "d50A");

    public static final DoubleProperty d50B = new DoubleProperty(BatchedLabColor.class, "d50B");

    public static final DoubleProperty adjd50L = new DoubleProperty(BatchedLabColor.class, "adjd50L");

    public static final DoubleProperty adjd50A = new DoubleProperty(BatchedLabColor.class, "adjd50A");

    public static final DoubleProperty adjd50B = new DoubleProperty(BatchedLabColor.class, "adjd50B");

    /**
     * comp is a DoubleProperty because the model holds it as a double, even though the constructor
     * reads it as an int.
     */
    public static final DoubleProperty comp = new DoubleProperty(BatchedLabColor.class, "comp");

    public static final Property<String> batch = new Property<String>(BatchedLabColor.class, "batch");

    public static final Property<String> hex = new Property<String>(BatchedLabColor.class, "hex");

    public static final IntProperty owningCompositionDetailPosition = new IntProperty(BatchedLabColor.class, "owningCompositionDetailPosition");

    public static final IntProperty owningProductUUID = new IntProperty(BatchedLabColor.class, "owningProductUUID");

    public static final IntProperty owningSavedFilterUUID = new IntProperty(BatchedLabColor.class, "owningSavedFilterUUID");

    /**
     * The content-provider hook resolves names through the same switch as getProperty.
     */
    public static final BaseContentProvider.PropertyConverter PROPERTY_CONVERTER = new BaseContentProvider.PropertyConverter() {
        @Override
        public BaseProperty fromName(String s) {
            return BatchedLabColor_Table.getProperty(s);
        }
    };

    public static BaseProperty getProperty(String name) {
        // quoteIfNeeded wraps a bare name in backticks, so "Id" and "`Id`" both reach the "`Id`"
        // case. The switch is case-sensitive, so "id" falls through to the default.
        switch (QueryBuilder.quoteIfNeeded(name)) {
            case "`Id`":
                return Id;

            case "`d50L`":
                return d50L;

            case "`d50A`":
                return d50A;

            case "`d50B`":
                return d50B;

            case "`adjd50L`":
                return adjd50L;

            case "`adjd50A`":
                return adjd50A;

            case "`adjd50B`":
                return adjd50B;

            case "`comp`":
                return comp;

            case "`batch`":
                return batch;

            case "`hex`":
                return hex;

            case "`owningCompositionDetailPosition`":
                return owningCompositionDetailPosition;

            case "`owningProductUUID`":
                return owningProductUUID;

            case "`owningSavedFilterUUID`":
                return owningSavedFilterUUID;

            default:
                // An unrecognised name fails at once instead of returning null.
                throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
        }
    }

    public static final IProperty[] getAllColumnProperties() {
        // Each call returns a new array, listed in the same order as the adapter's insert columns.
        return new IProperty[]{Id,d50L,d50A,d50B,adjd50L,adjd50A,adjd50B,comp,batch,hex,owningCompositionDetailPosition,owningProductUUID,owningSavedFilterUUID};
    }

}
