package com.welnemex.application.chroma.datamodel.v2;

import android.widget.ImageView;

import com.google.gson.JsonArray;
import com.welnemex.application.chroma.datamodel.Loggable;

/**
 * ProductSummary interface defines what functionality and values can be used
 * with a product detail and summary shared amongst any implementation.
 */

public interface ProductSummary extends Loggable, Colorable {
    /**
     * Callers must check for -1 before displaying or comparing this value.
     */
    double getColorDifference();//-1 if results NA
    boolean hasMatchQualityRating();
    /**
     * Meaningful only when hasMatchQualityRating is true; RemoteProductDetail returns 0 and false.
     */
    int getMatchQualityRating();
    JsonArray getImages();// JObject
    void loadAndAttachImageThumbnail(ImageView imageView);
    String getUUID();
    JsonArray getAttributes();
    boolean isVendor(String vendor);
    String findAttribute(String key);
}
