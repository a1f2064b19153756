package com.welnemex.application.chroma.datamodel.v2.converters;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.stream.JsonReader;
import com.welnemex.application.chroma.Jsonable;
import com.welnemex.application.chroma.datamodel.ChromaReading;
import com.welnemex.application.chroma.datamodel.local.LocalProductDetail;
import com.welnemex.application.chroma.datamodel.v2.FavoriteFilter;
import com.welnemex.application.chroma.datamodel.v2.Inspection;
import com.welnemex.application.chroma.datamodel.v2.Palette;
import com.welnemex.application.chroma.datamodel.v2.PaletteItem;
import com.welnemex.application.chroma.datamodel.v2.RemoteProductDetail;
import com.welnemex.application.chroma.datamodel.web.CompositionDetail;
import com.welnemex.application.chroma.datamodel.web.Filterables;
import com.welnemex.application.chroma.datamodel.web.SearchBody;
import com.welnemex.application.chroma.datamodel.web.SharedPalette;
import com.welnemex.application.chroma.util.InternetDateFormat;
import com.welnemex.color.ColorConverter;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import retrofit.converter.ConversionException;
import retrofit.converter.Converter;
import retrofit.mime.TypedInput;
import retrofit.mime.TypedOutput;

/**
 * <p>A static JSON Converter to convert JSON payloads from the web responses. Also responsible for converting
 * most objects in the application from json to POJO and vice versa.</p>
 *
 *  <p>This class takes advantage of the Jsonable interface in order to register deserializers and serializers.</p>
 *
 *
 */
public class JsonConverter implements Converter {

    /**
     * Built on the first getInstance call and reused by every later call.
     */
    private static Gson gson;

    /**
     * Shared by formatDate and parseDate.
     */
    private static final DateFormat dateFormat =new InternetDateFormat();

    /**
     * Writes a Jsonable through its own toGSON. clazz only fixes the type parameter.
     */
    private static final <T extends Jsonable> JsonSerializer<T> createSerializer(final Class<T> clazz) {
        return new JsonSerializer<T>() {
            public JsonElement serialize(T src, Type typeOfSrc, JsonSerializationContext context) {
                return src.toGSON();
            }
        };
    }

    /**
     * Reads a Jsonable by creating it with its no-arg constructor and then calling fromJSON. If
     * the constructor is missing or not accessible, the stack trace is printed and null is
     * returned. Exceptions thrown by fromJSON propagate to Gson.
     */
    private static final <T extends Jsonable> JsonDeserializer<T> createDeserializer(final Class<T> clazz) {
        return new JsonDeserializer<T>() {
            public T deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                    throws JsonParseException {
                try {
                    T obj = clazz.newInstance();
                    obj.fromJSON(json);
                    return obj;
                } catch (InstantiationException|IllegalAccessException e) {
                    e.printStackTrace();
                }
                return null;
            }
        };
    }

    /**
     * <p>Will create the {@link Gson} converter and register the deserializer/serializers required to
     * convert web payloads to POJOs
     *
     * @return a singleton instance of Gson.
     *
     */
    public static Gson getInstance() {
        // Only the first call builds the instance.
        if(gson==null){

            GsonBuilder builder = new GsonBuilder();
            // Each class gets a serializer here and a deserializer below. Gson passes the
            // direction an adapter lacks on to the other registration for the same type.
            builder.registerTypeAdapter(LocalProductDetail.class, createSerializer(LocalProductDetail.class));
            builder.registerTypeAdapter(RemoteProductDetail.class, createSerializer(RemoteProductDetail.class));
            builder.registerTypeAdapter(Palette.class,createSerializer(Palette.class));
            builder.registerTypeAdapter(ChromaReading.class,createSerializer(ChromaReading.class));
            builder.registerTypeAdapter(PaletteItem.class,createSerializer(PaletteItem.class));
            builder.registerTypeAdapter(CompositionDetail.class,createSerializer(CompositionDetail.class));
            builder.registerTypeAdapter(Filterables.class,createSerializer(Filterables.class));
            builder.registerTypeAdapter(SearchBody.class,createSerializer(SearchBody.class));
            builder.registerTypeAdapter(Inspection.class,createSerializer(Inspection.class));
            builder.registerTypeAdapter(FavoriteFilter.class,createSerializer(FavoriteFilter.class));
            builder.registerTypeAdapter(SharedPalette.class,createSerializer(SharedPalette.class));

            // A class added to the serializer list needs a matching line here. Without it, Gson
            // reads that class by reflective field mapping instead of fromJSON.
            builder.registerTypeAdapter(LocalProductDetail.class, createDeserializer(LocalProductDetail.class));
            builder.registerTypeAdapter(RemoteProductDetail.class, createDeserializer(RemoteProductDetail.class));
            builder.registerTypeAdapter(Palette.class,createDeserializer(Palette.class));
            builder.registerTypeAdapter(ChromaReading.class,createDeserializer(ChromaReading.class));
            builder.registerTypeAdapter(PaletteItem.class,createDeserializer(PaletteItem.class));
            builder.registerTypeAdapter(CompositionDetail.class,createDeserializer(CompositionDetail.class));
            builder.registerTypeAdapter(Filterables.class,createDeserializer(Filterables.class));
            builder.registerTypeAdapter(SearchBody.class,createDeserializer(SearchBody.class));
            builder.registerTypeAdapter(Inspection.class,createDeserializer(Inspection.class));
            builder.registerTypeAdapter(FavoriteFilter.class,createDeserializer(FavoriteFilter.class));
            builder.registerTypeAdapter(SharedPalette.class,createDeserializer(SharedPalette.class));


            gson = builder.create();

        }

        return gson;
    }


    /*
    ------------------------------------------------------
       Object serialization and  Deserialization
    ------------------------------------------------------

     */

    /**
     * <p>Provides a quick way to serialize an object into a JSON String. Relies on JSONable's defined serialize method inside the object.</p>
     * @param object, the object the serialize into a JSON String with a defined <code>defaultJSON</code> String if the object is corrupted or empty
     * @return the Json string representation of the object passed in.
     */
    public static String serialize(Object object, String defaultJSON){
        // Any exception, including one thrown from toGSON, returns defaultJSON. A null object is
        // not an error; it serializes to "null".
        try {
            return getInstance().toJson(object);
        } catch (Exception e) {
        }
        return defaultJSON;
    }

    /**
     * <p>Fulfils deserialization of the Gson converter to ensure that JSON lists are converted correctly.</p>
     * @param json the raw JSON string payload to be deserialized into the collection type specified.
     * @param classOfT the array class of the element type
     * @param <T> the element type.
     * @return a list implementation of the contents in the JSON payload
     */
    public static <T> List<T> deserializeCollection(String json, Class<T[]> classOfT) {
        // Deserialize through an array type rather than a root-level list
        List<T> listOfObjects;
        // Null or empty input gives an empty mutable list, never null.
        if ( TextUtils.isEmpty(json) ) {
            listOfObjects = new ArrayList<T>();
        } else {
            try {
                // Parsing goes through an array class because a generic List type is erased at
                // runtime. The input "null" gives a null array; the resulting exception is caught
                // and an empty list is returned.
                T[] array = getInstance().fromJson(json, classOfT);
                listOfObjects = new ArrayList<T>(array.length);
                Collections.addAll(listOfObjects, array);
            } catch (Exception e) {
                listOfObjects = new ArrayList<T>();
            }
        }
        return listOfObjects;
    }

    /**
     * <p>Deserializes a single object into an entity.</p>
     * @param json the JSON string representation of the entity
     * @param classOfT the class of the entity
     * @param <T> the entity type
     * @return instance of the json object/entity above.
     */
    public static <T> T deserialize(String json, Class<T> classOfT){

        // Null, empty and malformed input all come back as null, so callers cannot tell them
        // apart.
        try {
            return getInstance().fromJson(json, classOfT);
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Uses the same d50L, d50a and d50b keys that CompositionDetail.toLab reads.
     */
    public static JsonObject getJsonNode(ColorConverter.Lab lab){

        JsonObject gson = new JsonObject();
        gson.addProperty("d50L", lab.getL());
        gson.addProperty("d50a", lab.getA());
        gson.addProperty("d50b", lab.getB());
        return gson;
    }







    /*
    ------------------------------------------------------
        REST Service Helpers
    ------------------------------------------------------
     */
    public Object fromBody(TypedInput body, Type type) throws ConversionException {
        // Closing the reader also closes the body stream. Only IOException is wrapped; a JSON
        // syntax error propagates unchecked.
        try (JsonReader reader = new JsonReader(new InputStreamReader(body.in()))){
            return getInstance().fromJson(reader, type);
        } catch (IOException e) {
            throw new ConversionException(e);
        }
    }

    public TypedOutput toBody(Object object) {
        try {
            String json = getInstance().toJson(object);
            // UTF-8 is always supported, so the encoding exception cannot happen. That is why it
            // becomes an AssertionError.
            return new JsonTypedOutput(json.getBytes("UTF-8"));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

     /**
      * Fixed request body. length() matches the bytes written, and the charset in mimeType matches
      * how the bytes were encoded.
      */
     private static class JsonTypedOutput implements TypedOutput {
        private final byte[] jsonBytes;

        JsonTypedOutput(byte[] jsonBytes) {
            this.jsonBytes = jsonBytes;
        }

         @Override
         public String fileName() {
             return null;
         }

         @Override
        public String mimeType() {
            return "application/json; charset=UTF-8";
        }

        public long length() {
            return jsonBytes.length;
        }

        @Override
        public void writeTo(OutputStream out) throws IOException {
            out.write(jsonBytes);
        }

     }

    /**
     * A null date gives an empty string, not null. Any doubled hyphen in the formatted text is
     * collapsed to one.
     */
    public static String formatDate(Date date){
        if(date != null) {
            return dateFormat.format(date).replace("--","-");
        }
        return "";
    }


    /**
     * Null or unparseable input returns the current time instead of null.
     */
    public static Date parseDate(String s){
        Date date=null;
        try {
            date=dateFormat.parse(s);
        } catch (Exception e) {
            e.printStackTrace();
            date = new Date();
        }
        return date;
    }
}
