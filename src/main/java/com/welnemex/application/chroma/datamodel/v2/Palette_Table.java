/*
 * Static column registry for the `palettes` table: one typed Property per column, a fixed-order
 * array of all of them, and a name lookup that PROPERTY_CONVERTER and Palette_Adapter.getProperty
 * both call.
 */
package com.welnemex.application.chroma.datamodel.v2;

import com.raizlabs.android.dbflow.runtime.BaseContentProvider;
import com.raizlabs.android.dbflow.sql.QueryBuilder;
import com.raizlabs.android.dbflow.sql.language.property.BaseProperty;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.sql.language.property.Property;

import java.util.Date;

/**
 * Table class for the DBFlow table of {@link com.welnemex.application.chroma.datamodel.v2.Palette}
 */
@SuppressWarnings("all")
public final class Palette_Table {
  /**
   * Lets a DBFlow content provider turn a column name from a request into its Property by
   * delegating to getProperty, so it shares that method's quoting and its exception on unknown
   * names.
   */
  public static final BaseContentProvider.PropertyConverter PROPERTY_CONVERTER = new BaseContentProvider.PropertyConverter(){
    public IProperty fromName(String columnName) {
      return Palette_Table.getProperty(columnName);
    }
  };

  /**
   * Primary Key
   */
  public static final Property<String> Id = new Property<String>(Palette.class, "Id");

  public static final Property<String> notes = new Property<String>(Palette.class, "notes");

  public static final Property<String> name = new Property<String>(Palette.class, "name");

  public static final Property<Boolean> isDeleted = new Property<Boolean>(Palette.class, "isDeleted");

  public static final Property<Boolean> isSynced = new Property<Boolean>(Palette.class, "isSynced");

  public static final Property<Date> locallyCreatedAt = new Property<Date>(Palette.class, "locallyCreatedAt");

  public static final Property<Date> locallyUpdatedAt = new Property<Date>(Palette.class, "locallyUpdatedAt");

  public static final Property<Date> lastViewedAt = new Property<Date>(Palette.class, "lastViewedAt");

  public static final Property<String> ownerEmail = new Property<String>(Palette.class, "ownerEmail");

  public static final IProperty[] getAllColumnProperties() {
    // A new array on each call, ordered like the INSERT column list in Palette_Adapter, so a
    // caller changing it affects no other caller.
    return new IProperty[]{Id,notes,name,isDeleted,isSynced,locallyCreatedAt,locallyUpdatedAt,lastViewedAt,ownerEmail};
  }

  public static BaseProperty getProperty(String columnName) {
    // Quoting first lets both the bare and the backticked form match: "name" becomes "`name`" and
    // returns the name property.
    columnName = QueryBuilder.quoteIfNeeded(columnName);
    switch (columnName) {
      case "`Id`":{
        return Id;
      }
      case "`notes`":{
        return notes;
      }
      case "`name`":{
        return name;
      }
      case "`isDeleted`":{
        return isDeleted;
      }
      case "`isSynced`":{
        return isSynced;
      }
      case "`locallyCreatedAt`":{
        return locallyCreatedAt;
      }
      case "`locallyUpdatedAt`":{
        return locallyUpdatedAt;
      }
      case "`lastViewedAt`":{
        return lastViewedAt;
      }
      case "`ownerEmail`":{
        return ownerEmail;
      }
      default:{
        // Any name not among the nine columns, including one that differs only in letter case,
        // ends up here.
        throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
      }
    }
  }
}
