/*
 * Holds one DBFlow Property for each chroma_readings column, typed as the model field's Java type,
 * for building queries and for looking up columns by name. getAllColumnProperties lists them in
 * the same order the adapter's INSERT binds them. getProperty resolves a column name to its
 * Property, and PROPERTY_CONVERTER exposes that lookup to DBFlow's content-provider support.
 */
package com.welnemex.application.chroma.datamodel;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.raizlabs.android.dbflow.runtime.BaseContentProvider;
import com.raizlabs.android.dbflow.sql.QueryBuilder;
import com.raizlabs.android.dbflow.sql.language.property.BaseProperty;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.sql.language.property.Property;

import java.util.Date;

public final class ChromaReading_Table {
  /**
   * Bridges content-provider column names to properties by delegating to getProperty, so it throws
   * for the same unknown names.
   */
  public static final BaseContentProvider.PropertyConverter PROPERTY_CONVERTER = new BaseContentProvider.PropertyConverter() {
    public IProperty fromName(String columnName) {
      return ChromaReading_Table.getProperty(columnName);
    }
  };

  /**
   * Builds a new array on each call, so a caller that changes it does not affect later calls. The
   * order must match the adapter's bind positions 1 to 13.
   */
  public static final IProperty[] getAllColumnProperties() {
    return new IProperty[] {
      Id,adjustedD50JSON,d50LabJSON,senseValuesJSON,unifiedColors,serial,batch,ownerEmail,isSynced,isDeleted,locationNODE,locallyCreatedAt,locallyUpdatedAt        
    };
  }

  public static BaseProperty getProperty(String columnName) {
    // quoteIfNeeded adds backticks to a bare name, so both serial and `serial` reach the quoted
    // case labels below. Matching is case-sensitive, so Serial falls to the default and throws.
    columnName = QueryBuilder.quoteIfNeeded(columnName);
    switch (columnName) {case "`Id`":{return Id;}
case "`adjustedD50JSON`":{return adjustedD50JSON;}
case "`d50LabJSON`":{return d50LabJSON;}
case "`senseValuesJSON`":{return senseValuesJSON;}
case "`unifiedColors`":{return unifiedColors;}
case "`serial`":{return serial;}
case "`batch`":{return batch;}
case "`ownerEmail`":{return ownerEmail;}
case "`isSynced`":{return isSynced;}
case "`isDeleted`":{return isDeleted;}
case "`locationNODE`":{return locationNODE;}
case "`locallyCreatedAt`":{return locallyCreatedAt;}
case "`locallyUpdatedAt`":{return locallyUpdatedAt;}
      default: throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
    }
  }

  public static final Property<String> Id = new Property<String>(ChromaReading.class, "Id");

  public static final Property<JsonObject> adjustedD50JSON = new Property<JsonObject>(ChromaReading.class, "adjustedD50JSON");

  public static final Property<JsonObject> d50LabJSON = new Property<JsonObject>(ChromaReading.class, "d50LabJSON");

  public static final Property<JsonObject> senseValuesJSON = new Property<JsonObject>(ChromaReading.class, "senseValuesJSON");

  public static final Property<JsonArray> unifiedColors = new Property<JsonArray>(ChromaReading.class, "unifiedColors");

  public static final Property<String> serial = new Property<String>(ChromaReading.class, "serial");

  public static final Property<String> batch = new Property<String>(ChromaReading.class, "batch");

  public static final Property<String> ownerEmail = new Property<String>(ChromaReading.class, "ownerEmail");

  /**
   * Typed Boolean here, though the column holds the INTEGER 1 or 0 that the adapter writes.
   */
  public static final Property<Boolean> isSynced = new Property<Boolean>(ChromaReading.class, "isSynced");

  public static final Property<Boolean> isDeleted = new Property<Boolean>(ChromaReading.class, "isDeleted");

  public static final Property<JsonObject> locationNODE = new Property<JsonObject>(ChromaReading.class, "locationNODE");

  /**
   * Backs the model field locallyCreatedAt, and the column holds the Long produced by the Date
   * converter.
   */
  public static final Property<Date> locallyCreatedAt = new Property<Date>(ChromaReading.class, "locallyCreatedAt");

  public static final Property<Date> locallyUpdatedAt = new Property<Date>(ChromaReading.class, "locallyUpdatedAt");
}
