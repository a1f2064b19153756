/*
 * Turns a JSON filter description into a map from attribute name to the names of its values, and
 * answers lookups over it. The constructor reads "attributes", whose members are objects keyed by
 * value with product counts as values, and "translations", a flat name-to-string object whose
 * entries it also passes to Filterables.addTranslation. Most lookups pass a name through the
 * translations and fall back to the name itself. toFilterable copies the attribute lists and the
 * top-level product count into a new Filterables.
 */
package com.welnemex.application.chroma.datamodel.events;

import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.welnemex.application.chroma.datamodel.web.Filterables;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FilterCriteriaEvent implements IEvent {
    /**
     * HashMap has no fixed key order, so positions in getAttributeKeyAt follow its iteration
     * order, not the JSON order.
     */
    private final HashMap<String, List<String>> attributes = new HashMap<>();
    private final JsonObject root;
    private final JsonObject translations;

    public FilterCriteriaEvent(JsonObject filterables) {
        this.root = filterables;
        // Both "attributes" and "translations" must be present objects; Gson returns null for a
        // missing member, and the loops then throw.
        JsonObject node = filterables.getAsJsonObject("attributes");
        for (Map.Entry<String, JsonElement> entry : node.entrySet()) {
            List<String> values = new ArrayList<>();
            attributes.put(entry.getKey(), values);
            for (Map.Entry<String, JsonElement> entry2 : entry.getValue().getAsJsonObject().entrySet()) {
                values.add(entry2.getKey());
            }
        }
        translations = filterables.getAsJsonObject("translations");
        for (Map.Entry<String, JsonElement> entry : translations.entrySet()) {
            Filterables.addTranslation(entry.getKey(), entry.getValue().getAsString());
        }
    }

    public boolean hasAttributes() {
        return attributes.size() > 0;
    }

    public boolean hasAttributes(String key) {
        return attributes.containsKey(key) && !attributes.get(key).isEmpty();
    }

    public int getAttributeCount() {
        return attributes.size();
    }

    public List<String> getAttributes(String name) {
        return attributes.get(name);
    }

    /**
     * Returns the attribute key as stored, without translation.
     */
    public String getAttributeKeyAt(int position) {
        // Advances the iterator position + 1 times, so position 2 returns the third key; -1
        // returns an empty string, and any position the loop never reaches returns the last key,
        // or an empty string for an empty map.
        String fieldName = "";
        int i = -1;
        Iterator<String> it = attributes.keySet().iterator();
        while (it.hasNext() && i != position) {
            fieldName = it.next();
            i++;
        }
        return fieldName;
    }

    public boolean hasCategorySelected() {
        // Requires the category attribute to exist, since a missing key makes getAttributes return
        // null; true only when exactly one value is listed.
        return getAttributes(getTranslatedAttributeName("category")).size() == 1;
    }

    /**
     * Gets a filterable attribute name for the database backend. The key will be converted from its english value
     * to its database-name.
     */
    public String getTranslatedAttributeName(String dbFilterKey) {
        // A key with no translation comes back unchanged, so "category" stays "category".
        JsonElement node = translations.get(dbFilterKey);
        return node != null ? node.getAsString() : dbFilterKey;
    }

    public List<String> findAttributeWithEnglish(String attrName) {
        String name = translateAttributeName(attrName);
        return attributes.get(!TextUtils.isEmpty(name) ? name : attrName);
    }

    public String translateAttributeName(String name) {
        if (translations != null) {
            JsonElement node = translations.get(name);
            if (node != null) {
                name = node.getAsString();
            }
        }
        return name;
    }

    public String findFirstAttributeWithEnglish(String attrKeyName) {
        String name = getTranslatedAttributeName(attrKeyName);
        List<String> node = attributes.get(!TextUtils.isEmpty(name) ? name : attrKeyName);
        // Returns null when the attribute is absent or has no values.
        return (node != null && !node.isEmpty()) ? node.get(0) : null;
    }

    public boolean isCategory(String key) {
        return key.equals(getTranslatedAttributeName("category"));
    }

    public boolean isMissingAttributeValue(String attributeKey, String value) {
        // No translation here: attributeKey must be the stored key; true for an unknown key or an
        // unlisted value.
        List<String> node = attributes.get(attributeKey);
        return node == null || !node.contains(value);
    }

    public long getProductCount() {
        // -1 marks a missing product_count.
        return root.has("product_count") ? root.get("product_count").getAsLong() : -1;
    }

    public long getFilterProductCount(CharSequence attributeKey, String filterValue) {
        // A missing value yields 0, but an unknown attributeKey throws, because the intermediate
        // lookup returns null.
        JsonElement element = root.get("attributes").getAsJsonObject().get(attributeKey.toString()).getAsJsonObject().get(filterValue);
        return element == null ? 0 : element.getAsLong();
    }

    public Filterables toFilterable() {
        Filterables filterables = new Filterables();
        for (Map.Entry<String, List<String>> entry : attributes.entrySet()) {
            filterables.addAttributes(entry.getKey(), entry.getValue());
        }
        filterables.setProductCount(getProductCount());
        return filterables;
    }
}
