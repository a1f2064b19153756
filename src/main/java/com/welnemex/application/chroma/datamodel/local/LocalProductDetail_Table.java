/*
 * Declares one static column descriptor for each of the seven localProductDetail columns and
 * resolves column names to them, for building queries and for the adapter's column list.
 */
package com.welnemex.application.chroma.datamodel.local;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.raizlabs.android.dbflow.runtime.BaseContentProvider;
import com.raizlabs.android.dbflow.sql.QueryBuilder;
import com.raizlabs.android.dbflow.sql.language.property.BaseProperty;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.sql.language.property.IntProperty;
import com.raizlabs.android.dbflow.sql.language.property.Property;

/**
 * Column properties of the {@link LocalProductDetail} table.
 */
public final class LocalProductDetail_Table {
  /**
   * Lets content-provider code resolve names through getProperty, including its exception for
   * unknown names.
   */
  public static final BaseContentProvider.PropertyConverter PROPERTY_CONVERTER = new BaseContentProvider.PropertyConverter() {
    public IProperty fromName(String columnName) {
      return LocalProductDetail_Table.getProperty(columnName);
    }
  };

  public static final Property<String> uuid = new Property<>(LocalProductDetail.class, "uuid");

  /**
   * Typed as JsonArray for queries, though the adapter stores it as TEXT through a converter.
   */
  public static final Property<JsonArray> attributes = new Property<>(LocalProductDetail.class, "attributes");

  public static final Property<JsonObject> reverseTranslations = new Property<>(LocalProductDetail.class, "reverseTranslations");

  public static final Property<JsonArray> images = new Property<>(LocalProductDetail.class, "images");

  /**
   * IntProperty provides the eq(int) used by the adapter's primary key clause.
   */
  public static final IntProperty uniqueId = new IntProperty(LocalProductDetail.class, "uniqueId");

  public static final Property<String> hex = new Property<>(LocalProductDetail.class, "hex");

  public static final IntProperty owningFilterId = new IntProperty(LocalProductDetail.class, "owningFilterId");

  public static final IProperty[] getAllColumnProperties() {
    // The order matches the column list of the adapter's insert query.
    return new IProperty[]{uuid,attributes,reverseTranslations,images,uniqueId,hex,owningFilterId};
  }

  public static BaseProperty getProperty(String columnName) {
    // Quoting first lets a bare name like hex and an already quoted one both reach the same case.
    columnName = QueryBuilder.quoteIfNeeded(columnName);
    switch (columnName) {
      case "`uuid`": {
        return uuid;
      }
      case "`attributes`": {
        return attributes;
      }
      case "`reverseTranslations`": {
        return reverseTranslations;
      }
      case "`images`": {
        return images;
      }
      case "`uniqueId`": {
        return uniqueId;
      }
      case "`hex`": {
        return hex;
      }
      case "`owningFilterId`": {
        return owningFilterId;
      }
      default: {
        // Matching is exact and case-sensitive, so any other spelling throws.
        throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
      }
    }
  }
}
