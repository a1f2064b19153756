/*
 * Declares the Retrofit calls that sync palettes, palette items and scans with the data server,
 * and one that creates a shareable palette. Methods with a return type block until the response is
 * converted. fetchPalettes instead hands its result to the Callback.
 */
package com.welnemex.application.chroma.datamodel.web;

import com.google.gson.JsonObject;
import com.welnemex.application.chroma.datamodel.ChromaReading;
import com.welnemex.application.chroma.datamodel.v2.Palette;
import com.welnemex.application.chroma.datamodel.v2.PaletteItem;

import java.util.HashMap;
import java.util.List;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.POST;

/**
 * <p>This is the Variable RESTful.</p>
 *
 */
public interface AppDataWebService {
    @POST("/v1/paletteItems")
    JsonObject uploadPaletteItems(@Header("CCTOKEN") String cctoken, @Body HashMap<String, List<PaletteItem>> paletteItems);

    @POST("/v1/palettes")
    JsonObject uploadPalettes(@Header("CCTOKEN") String cctoken, @Body  HashMap<String, List<Palette>> palettes);

    @GET("/v1/palettes")
    void fetchPalettes(@Header("CCTOKEN") String cctoken, Callback<Palette> callback);

    /**
     * The query map is sent as the request body, and the reply is read as a map of palette lists.
     */
    @POST("/v1/palettes/_search")
    HashMap<String, List<Palette>> searchPalettes(@Header("CCTOKEN") String cctoken, @Body HashMap<String, Object>  query);

    @POST("/v1/scans")
    JsonObject uploadChromaReadings(@Header("CCTOKEN") String cctoken, @Body HashMap<String, List<ChromaReading>>  readings);

    @GET("/v1/scans")
    HashMap<String, List<ChromaReading>> fetchChromaReadings(@Header("CCTOKEN") String cctoken);

    /**
     * Unlike every other call here, this one sends the CI-API-KEY header instead of CCTOKEN.
     */
    @POST("/share")
    JsonObject generateShareablePalette(@Header("CI-API-KEY") String apiKey,@Body SharedPalette palette);
}
