/*
 * Holds one DBFlow property per column of palette_items, each typed with its model field's Java
 * type, for building queries that reference those columns. Callers can take all of them in column
 * order or look one up by name. PROPERTY_CONVERTER passes the same name lookup to DBFlow's content
 * provider support.
 */
package com.welnemex.application.chroma.datamodel.v2;

import com.google.gson.JsonObject;
import com.raizlabs.android.dbflow.runtime.BaseContentProvider;
import com.raizlabs.android.dbflow.sql.QueryBuilder;
import com.raizlabs.android.dbflow.sql.language.property.BaseProperty;
import com.raizlabs.android.dbflow.sql.language.property.DoubleProperty;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.sql.language.property.Property;
import com.welnemex.application.chroma.datamodel.ChromaReading;

import java.util.Date;

public final class PaletteItem_Table {
  /**
   * Delegates to getProperty, so an unknown name throws here too.
   */
  public static final BaseContentProvider.PropertyConverter PROPERTY_CONVERTER = new BaseContentProvider.PropertyConverter() {
    public IProperty fromName(String columnName) {
      return PaletteItem_Table.getProperty(columnName);
    }
  };

  public static final Property<String> Id = new Property<String>(PaletteItem.class, "Id");

  public static final Property<Boolean> isDeleted = new Property<Boolean>(PaletteItem.class, "isDeleted");

  public static final Property<Boolean> isSynced = new Property<Boolean>(PaletteItem.class, "isSynced");

  public static final Property<Date> locallyCreatedAt = new Property<Date>(PaletteItem.class, "locallyCreatedAt");

  public static final Property<Date> locallyUpdatedAt = new Property<Date>(PaletteItem.class, "locallyUpdatedAt");

  public static final Property<String> notes = new Property<String>(PaletteItem.class, "notes");

  public static final Property<String> paletteID = new Property<String>(PaletteItem.class, "paletteID");

  /**
   * Typed as RemoteProductDetail although the column holds TEXT; values pass through the adapter's
   * converter.
   */
  public static final Property<RemoteProductDetail> productJSON = new Property<RemoteProductDetail>(PaletteItem.class, "productJSON");

  /**
   * The property names image_json and web_color_json match the column names, not the model fields
   * imageJSON and webColorNODE.
   */
  public static final Property<JsonObject> image_json = new Property<JsonObject>(PaletteItem.class, "image_json");

  public static final Property<JsonObject> web_color_json = new Property<JsonObject>(PaletteItem.class, "web_color_json");

  public static final Property<String> ownerEmail = new Property<String>(PaletteItem.class, "ownerEmail");

  public static final Property<ChromaReading> chromaReadingJSON = new Property<ChromaReading>(PaletteItem.class, "chromaReadingJSON");

  /**
   * Uses the numeric DoubleProperty for the REAL column; every other column uses the generic
   * Property.
   */
  public static final DoubleProperty displayOrder = new DoubleProperty(PaletteItem.class, "displayOrder");

  /**
   * Builds a new array on each call, so a caller that changes it leaves other callers unaffected.
   * The order matches the adapter's INSERT column list.
   */
  public static final IProperty[] getAllColumnProperties() {
    return new IProperty[]{Id,isDeleted,isSynced,locallyCreatedAt,locallyUpdatedAt,notes,paletteID,productJSON,image_json,web_color_json,ownerEmail,chromaReadingJSON,displayOrder};
  }

  public static BaseProperty getProperty(String columnName) {
    // Normalizes the name to its backtick-quoted form, so both notes and `notes` reach the `notes`
    // case.
    columnName = QueryBuilder.quoteIfNeeded(columnName);
    switch (columnName) {
      case "`Id`": {
        return Id;
      }
      case "`isDeleted`": {
        return isDeleted;
      }
      case "`isSynced`": {
        return isSynced;
      }
      case "`locallyCreatedAt`": {
        return locallyCreatedAt;
      }
      case "`locallyUpdatedAt`": {
        return locallyUpdatedAt;
      }
      case "`notes`": {
        return notes;
      }
      case "`paletteID`": {
        return paletteID;
      }
      case "`productJSON`": {
        return productJSON;
      }
      case "`image_json`": {
        return image_json;
      }
      case "`web_color_json`": {
        return web_color_json;
      }
      case "`ownerEmail`": {
        return ownerEmail;
      }
      case "`chromaReadingJSON`": {
        return chromaReadingJSON;
      }
      case "`displayOrder`": {
        return displayOrder;
      }
      default: {
        // Matching is exact and case-sensitive, so a name such as ID or a column from another
        // table ends here.
        throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
      }
    }
  }
}
