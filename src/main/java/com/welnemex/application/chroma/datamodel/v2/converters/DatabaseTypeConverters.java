/*
 * Maps app model objects and Gson tree types to single JSON text columns for DBFlow. Each nested
 * converter writes its value as a String through JsonConverter.serialize or JsonElement.toString,
 * and reads it back with JsonConverter.deserialize. RemoteProductDetail and ChromaReading have
 * Jsonable adapters registered in JsonConverter, so they go through their own toGSON and fromJSON
 * methods.
 */
package com.welnemex.application.chroma.datamodel.v2.converters;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.raizlabs.android.dbflow.converter.TypeConverter;
import com.welnemex.application.chroma.datamodel.ChromaReading;
import com.welnemex.application.chroma.datamodel.v2.RemoteProductDetail;

/**
 * Database type converters that store objects as JSON strings through {@link JsonConverter}.
 *
 */
public abstract class DatabaseTypeConverters {



    /**
     * Stores a RemoteProductDetail as JSON text. A null model becomes a null column value and
     * never reaches Gson.
     */
    public static class StringProductDetailTypeConverter extends TypeConverter<String, RemoteProductDetail> {





        @Override
        public String getDBValue(RemoteProductDetail model) {
            return model == null ? null : JsonConverter.serialize(model, "{}");
        }

        @Override
        public RemoteProductDetail getModelValue(String data) {
            // Gson returns null for null or empty text, and deserialize turns any parse failure
            // into null, so a bad column reads back as a null model instead of throwing.
            return JsonConverter.deserialize(data, RemoteProductDetail.class);
        }



    }



    /**
     * Serialize/Deserialize Color JSON Arrays
     */
    public static class ArrayNodeTypeConverter extends TypeConverter<String, JsonArray> {


        @Override
        public String getDBValue(JsonArray model) {
            // Uses the element's own toString, which gives compact JSON without the registered
            // adapters.
            return model == null ? null : model.toString();
        }

        @Override
        public JsonArray getModelValue(String data) {
            return JsonConverter.deserialize(data,JsonArray.class);
        }

    }



    /**
     * Serialize/Deserialize Color Data from the web.
     */
    public static class GsonNodeTypeConverter extends TypeConverter<String, JsonObject> {


        @Override
        public String getDBValue(JsonObject model) {
            return model == null ? null : model.toString();
        }

        @Override
        public JsonObject getModelValue(String data) {
            return JsonConverter.deserialize(data,JsonObject.class);
        }
    }


    /**
     * Serialize/Deserialize Variable Color Data
     */
    public static class ChromaReadingConverter extends TypeConverter<String, ChromaReading> {





        @Override
        public String getDBValue(ChromaReading model) {
            // With no null check, Gson writes a null model as the text "null", which deserialize
            // reads back as null. A failure while serializing stores "{}" instead.
            return JsonConverter.serialize(model,"{}");
        }

        @Override
        public ChromaReading getModelValue(String data) {
            return JsonConverter.deserialize(data,ChromaReading.class);
        }



    }



    /**
     * Serialize/Deserialize Product Detail Information
     */
    public static class RemoteProductDetailConverter extends TypeConverter<String, RemoteProductDetail> {

        @Override
        public String getDBValue(RemoteProductDetail model) {
            // A null model is stored as the text "null" rather than a null column, unlike
            // StringProductDetailTypeConverter.
            return JsonConverter.serialize(model,"{}");
        }

        @Override
        public RemoteProductDetail getModelValue(String data) {
            return JsonConverter.deserialize(data,RemoteProductDetail.class);
        }
    }

}
