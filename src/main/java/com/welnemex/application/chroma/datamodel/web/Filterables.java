/*
 * Holds filter attributes as a sorted map from attribute key to a sorted set of values, plus a
 * product count, and converts them to and from JSON. fromJSON merges parsed values into the sets.
 * toGSON writes only the non-empty sets, the count, and the language read from app preferences.
 * equals, hashCode and toString all use that toGSON output through JsonConverter. A static
 * translation table, shared by every instance, maps keys before lookup in
 * findFirstAttributeWithEnglishKeyName.
 */
package com.welnemex.application.chroma.datamodel.web;

import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.welnemex.application.chroma.Jsonable;
import com.welnemex.application.chroma.datamodel.Loggable;
import com.welnemex.application.chroma.datamodel.preference.GeneralAppPreferences;
import com.welnemex.application.chroma.datamodel.v2.converters.JsonConverter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>Data object for all filter attributes on the data server. This is a treemap which will sort items in ascending alphabetical order.</p>
 *
 */
public class Filterables implements Jsonable,Loggable {

    /**
     * Static function for registering a global translation for an attribute key.
     * @param key target key
     * @param value translated value
     *
     */
    public static final void addTranslation(String key, String value){
        // The table is created on first use. A repeated key replaces its earlier translation.
        if (translations==null) {
            translations = new HashMap<>();
        }

        translations.put(key,value);

    }


    private static HashMap<String ,String> translations = null;


    /**
     * Keys sort by String.compareTo, which is case-sensitive: "Zinc" sorts before "apple". A null
     * key would throw here.
     */
    private final TreeMap<String,TreeSet<String>> attributes = new TreeMap<>(new Comparator<String>() {
        @Override
        public int compare(String lhs, String rhs) {
            return lhs.compareTo(rhs);
        }
    });

    private long productCount;


    private String lang;

    public Filterables() {

    }

    Filterables(JsonObject jObj) {
        this();
        fromJSON(jObj);
    }

    /**
     * Returns the smallest value in sorted order for the translated key, or "" when the key is
     * absent or its set is empty. For example, the set {"Blue","Red"} gives "Blue".
     */
    public String findFirstAttributeWithEnglishKeyName(String key){

        String translated = getTranslatedAttributeKey(key);
        String result = "";

        // either get value from the translated key or from the key as given.
        TreeSet<String> set = attributes.get(!TextUtils.isEmpty(translated)?translated:key);
        if(set!=null && !set.isEmpty()) {
            // find first thing in the set of strings.
            result = set.iterator().next();
        }
        return result;
    }


    /**
     * Falls back to the given key when no table exists or its translation is null or empty.
     * Because of this, the caller above only uses the raw key when the key itself is empty.
     */
    public String getTranslatedAttributeKey(String arbituaryKey){

        if (translations!=null){
            String result = translations.get(arbituaryKey);
            if (!TextUtils.isEmpty(result)){
                return result;
            }
        }

        return arbituaryKey;
    }




    public void clearAttributes(){
        if(!attributes.isEmpty()) {
            // Keys are copied first because removing entries while iterating the live key set
            // would throw ConcurrentModificationException.
            List<String> keySet = new ArrayList<>(attributes.keySet());
            for (String k : keySet) {
                attributes.remove(k);
            }
        }
    }

    /**
     * An emptied set stays in the map. getAttributes() prunes it, and toGSON skips it, so it does
     * not affect equality.
     */
    public void removeAttribute(String key, String value) {
        TreeSet<String> set = attributes.get(key);
        if(set!=null){
            set.remove(value);
        }
    }
    /**
     * Creates the key's set on first use and returns this so calls can be chained. Duplicate
     * values are ignored.
     */
    public Filterables addAttribute(String key, String value){

        TreeSet<String> set  = attributes.get(key);
        if( set ==null){
            set = new TreeSet<>(new Comparator<String>() {
                @Override
                public int compare(String lhs, String rhs) {
                    return lhs.compareTo(rhs);
                }
            });
            attributes.put(key,set);
        }
        if(!set.contains(value))
            set.add(value);
        return this;
    }

    /**
     * Merges every value into the key's set, creating the set if needed. A null collection throws.
     */
    public <U extends String,T extends Collection<U>> Filterables addAttributes(String key, T values){
        TreeSet<String> set = attributes.get(key);
        if (set==null) {
            set = new TreeSet<>(new Comparator<String>() {
                @Override
                public int compare(String lhs, String rhs) {
                    return lhs.compareTo(rhs);
                }
            });
            attributes.put(key, set);
        }
        for(U item : values){
            if ( !set.contains(item)){
                set.add(item);
            }
        }
        return this;
    }


    /**
     * Removes keys whose sets are empty, then returns the live map, so changes made by the caller
     * alter this object. Returns null when no key has a value.
     */
    public Map<String,TreeSet<String>> getAttributes(){
        List<String> keySet = new ArrayList<>(attributes.keySet());
        for(String k : keySet){
            TreeSet<String> set = attributes.get(k);
            if( set == null || set.isEmpty()){
                attributes.remove(k);
            }
        }
        return attributes.size()==0?null:attributes;
    }

    /**
     * A missing key gets an empty set inserted as a side effect. The returned list is a sorted
     * copy, so editing it does not change this object.
     */
    public List<String> getAttributes(String key) {
        TreeSet<String> strings = attributes.get(key);
        if (strings==null) {
            strings = new TreeSet<>(new Comparator<String>() {
                @Override
                public int compare(String lhs, String rhs) {
                    return lhs.compareTo(rhs);
                }
            });
            attributes.put(key, strings);
        }
        return new ArrayList<>(strings);
    }

    /**
     * Unlike toGSON, empty sets are written here, and product count and language are left out.
     * Returns null if org.json rejects a value.
     */
    @Override
    public JSONObject toJSONObject() {

        try {
            JSONObject jObj = new JSONObject();

            for(String key : attributes.keySet()){
                jObj.put(key, new JSONArray(attributes.get(key)));
            }
            return jObj;

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Bundle.putString keeps one value per key, so only the last value in sorted order survives.
     * For {"Blue","Red"}, the key maps to "Red".
     */
    @Override
    public Bundle toLoggableBundle() {
        Bundle loggable = new Bundle();

        for(String key : attributes.keySet()){
            for(String val : attributes.get(key)){
                loggable.putString(key, val);
            }
        }

        return loggable;
    }

    /**
     * The attributes object is required and each of its values must be an array. Values are added
     * to any already held, never replacing them. product_count is optional.
     */
    @Override
    public void fromJSON(JsonElement element) {
        JsonObject jObj = element.getAsJsonObject();

        if(jObj.has("product_count")) {
            setProductCount(jObj.get("product_count").getAsLong());
        }

        JsonObject objAttrib = jObj.get("attributes").getAsJsonObject();
        for(Map.Entry<String,JsonElement> entry : objAttrib.entrySet() ){
            String key = entry.getKey();
            JsonElement innerValueElement = entry.getValue();
            JsonArray innerValueJsonArray = innerValueElement.getAsJsonArray();
            for ( JsonElement val : innerValueJsonArray){
                String strVal = val.getAsString();
                addAttribute(key,strVal);
            }
        }

    }

    /**
     * Language comes from current app preferences, so two equal attribute sets still serialize
     * differently if the language changes between calls.
     */
    @Override
    public JsonObject toGSON() {
        JsonObject jObj = new JsonObject();

        jObj.addProperty("lang",getLang());
        jObj.addProperty("product_count",getProductCount());
        JsonObject attributes = new JsonObject();
        for(Map.Entry<String,TreeSet<String>> entry : this.attributes.entrySet()){

            if( !entry.getValue().isEmpty()) {
                JsonArray vals = new JsonArray();
                for (String val : entry.getValue()) {
                    vals.add(val);
                }

                attributes.add(entry.getKey(), vals);
            }

        }
        jObj.add("attributes",attributes);
        return jObj;
    }

    @Override
    public boolean equals(Object obj) {

        // Equality compares the serialized JSON. That JSON covers lang, productCount and the
        // non-empty attribute sets.
        if(obj!=this && obj instanceof Filterables){
            return toString().equals(obj.toString());
        }

        return obj==this;
    }

    /**
     * Hashes the same JSON string that equals compares, so equal objects give equal hashes. A
     * serialization failure hashes "{}".
     */
    @Override
    public int hashCode() {
        return JsonConverter.serialize(this,"{}").hashCode();
    }

    @Override
    public String toString() {
        return JsonConverter.serialize(this, "{}");
    }

    /**
     * Reads the preference on every call rather than the lang field.
     */
    public String getLang() {
        return GeneralAppPreferences.getUserAppPreferences().getLangCode();
    }

    /**
     * Each set is rebuilt through addAttributes, so the copy shares no sets with this object.
     * Empty sets are copied too.
     */
    public Filterables copy() {
        Filterables filterables = new Filterables();
        filterables.productCount = productCount;
        for (Map.Entry<String, TreeSet<String>> entry : attributes.entrySet()) {
            filterables.addAttributes(entry.getKey(), entry.getValue());
        }
        return filterables;
    }

    public long getProductCount() {
        return productCount;
    }

    public void setProductCount(long productCount) {
        this.productCount = productCount;
    }
}
