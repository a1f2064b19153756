/*
 * Holds a country as nine strings and converts it to and from JSON that uses hyphenated keys.
 * toGSON and the instance fromJSON use the same keys, so a country saved by
 * AccountsPreferenceManager can be read back. The static fromJSON and all both run Gson with the
 * private Deserializer, which fills a blank Country through the instance fromJSON. all reads the
 * bundled raw countries resource as an array.
 */
package com.welnemex.accounts.datamodel;

import android.content.Context;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.welnemex.accounts.R;

import java.io.InputStreamReader;
import java.lang.reflect.Type;

public final class Country {

    public String getName() {
        return name;
    }

    public String getRegion() {
        return region;
    }

    public JsonElement toGSON() {
        JsonObject json = new JsonObject();
        json.addProperty("name", this.name);
        json.addProperty("alpha-2", this.alpha2);
        json.addProperty("alpha-3", this.alpha3);
        json.addProperty("country-code", this.countryCode);
        json.addProperty("iso_3166-2", this.iso_3166_2);
        json.addProperty("region", this.region);
        json.addProperty("sub-region", this.subRegion);
        json.addProperty("region-code", this.regionCode);
        json.addProperty("sub-region-code", this.subRegionCode);
        return json;
    }

    private static final class Deserializer implements JsonDeserializer<Country> {
        @Override
        public Country deserialize(final JsonElement json,
                                   final Type typeOfT,
                                   final JsonDeserializationContext context)
                throws JsonParseException {
            final Country country = new Country();
            country.fromJSON(json);
            return country;
        }
    }

    /**
     * All nine keys must be present: get returns null for a missing key, and calling getAsString
     * on that null throws.
     */
    public void fromJSON(JsonElement json) {
        JsonObject jsonObject = json.getAsJsonObject();
        this.name = jsonObject.get("name").getAsString();
        this.alpha2 = jsonObject.get("alpha-2").getAsString();
        this.alpha3 = jsonObject.get("alpha-3").getAsString();
        this.countryCode = jsonObject.get("country-code").getAsString();
        this.iso_3166_2 = jsonObject.get("iso_3166-2").getAsString();
        this.region = jsonObject.get("region").getAsString();
        this.subRegion = jsonObject.get("sub-region").getAsString();
        this.regionCode = jsonObject.get("region-code").getAsString();
        this.subRegionCode = jsonObject.get("sub-region-code").getAsString();
    }

    private String name;
    private String alpha2;
    private String alpha3;
    private String countryCode;
    private String iso_3166_2;
    private String region;
    private String subRegion;
    private String regionCode;
    private String subRegionCode;

    /**
     * This static method takes a String, while the instance method of the same name takes a
     * JsonElement.
     */
    public static Country fromJSON(String json) {
        return new GsonBuilder().registerTypeAdapter(Country.class, new Deserializer()).create().fromJson(json, Country.class);
    }

    /**
     * Any exception, such as a missing resource or malformed JSON, gives an empty array instead of
     * propagating. Try-with-resources closes the reader on both paths.
     */
    public static Country[] all(Context context) {
        try (InputStreamReader in = new InputStreamReader(context.getResources().openRawResource(R.raw.countries))) {
            return new GsonBuilder().registerTypeAdapter(Country.class, new Country.Deserializer()).create().fromJson(in, Country[].class);
        } catch (Exception e) {
            return new Country[0];
        }
    }

    public String getAlpha2() {
        return alpha2;
    }
}
