/*
 * Declares a Retrofit service that downloads a device record as a protobuf message by serial
 * number and fetches per-batch alignment data as JSON, plus a converter that turns protobuf
 * responses into message objects. The converter checks the target type and the response content
 * type, then calls the message class's static parseFrom method by reflection.
 */
package com.welnemex.color.model;

import com.google.gson.JsonObject;
import com.google.protobuf.AbstractMessageLite;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;

import retrofit.converter.ConversionException;
import retrofit.converter.ProtoConverter;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.Headers;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.mime.TypedInput;

public interface ChromaMinerService {

    /**
     * Static holder, so one API_KEY value is shared by every caller in the process.
     */
    final class Session {
        public static String API_KEY;

    }

    /**
     * The apiKey argument is sent as the VI-Auth-Token header and serialNumber as the serial query
     * parameter.
     */
    @Headers("Content-Type: application/x-protobuf")
    @GET("/ext_api/v1/chroma_device")
    InternalChromaDeviceMessage.ChromaDevice downloadChromaDevice(@Header("VI-Auth-Token") String apiKey,
                                                                  @Query("serial") String serialNumber);

    /**
     * The batch number fills the path, so batch 12 requests /12.json.
     */
    @GET("/{batch}.json")
    JsonObject fetchAlignmentData(@Path("batch") int batchNumber);

    class CustomProtoConverter extends ProtoConverter {

        @Override
        public Object fromBody(TypedInput body, Type type) throws ConversionException {
            if (!(type instanceof Class<?>)) {
                throw new IllegalArgumentException("Expected a raw Class<?> but was " + type);
            }

            Class<?> messageType = (Class<?>) type;
            // Only protobuf message classes pass; any other type is rejected before the body is
            // read.
            if (!AbstractMessageLite.class.isAssignableFrom(messageType)) {
                throw new IllegalArgumentException(
                        "Expected a protobuf message but was " + messageType.getName());
            }

            String mimeType = body.mimeType();
            // A substring test, so a content type with parameters after the protobuf type still
            // matches.
            if (mimeType.contains("application/x-protobuf")) {
                try {
                    Method parseFrom = messageType.getMethod("parseFrom", InputStream.class);
                    // parseFrom is static, so invoke gets a null receiver; an exception thrown
                    // while parsing arrives wrapped and is rethrown below with its cause
                    // unwrapped.
                    return parseFrom.invoke(null, body.in());
                } catch (InvocationTargetException e) {
                    throw new ConversionException(messageType.getName() + ".parseFrom() failed",
                            e.getCause());
                } catch (NoSuchMethodException e) {
                    throw new IllegalArgumentException("No such method " + messageType.getName());
                } catch (IllegalAccessException e) {
                    throw new AssertionError();
                } catch (IOException e) {
                    throw new ConversionException(e);
                }
            } else {
                throw new ConversionException("Response content type was not a proto: " + mimeType);
            }
        }
    }
}
