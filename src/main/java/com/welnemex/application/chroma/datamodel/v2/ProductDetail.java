package com.welnemex.application.chroma.datamodel.v2;

import android.widget.ImageView;
import android.widget.ProgressBar;

import com.welnemex.application.chroma.Jsonable;

import java.util.List;

/**
 * Interface provides functionality regarding Chroma's listing of the different colors of a vendors product.
 */

public interface ProductDetail extends Jsonable, Colorable, ProductSummary {
    <T extends Colorable> List<T> getDisplayableColors();
    <T extends Colorable> List<T> getRawColors();//return all colors rendered by vendor
    String getVendorURL();
    String getProductURL();
    /**
     * Returns true only when a full image load was started.
     */
    boolean loadAndAttachImage(ImageView imageView, ProgressBar progressbar);
    String findAttribute(String attributeName);
    /**
     * Maps a stored attribute key to the key callers search by, and returns the input unchanged
     * when there is no mapping.
     */
    String findKeyFromTranslations(String key);
}
