/*
 * Product detail built from a Gson object, holding a hex color, a uuid, attribute and image
 * arrays, a list of CompositionDetail colors and a reverse translation map. fromJSON fills these
 * fields and toGSON writes them back under the same keys ("hex", "uuid", "attrs", "imgs",
 * "colors", "r_translations"), so one can feed the other. Attribute lookups run each stored key
 * through the reverse translation map before comparing. The color methods all start from parsing
 * hex. Image methods hand URLs from the image array to Glide, or paint the hex color when there
 * are no images.
 */
package com.welnemex.application.chroma.datamodel.v2;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.welnemex.application.chroma.datamodel.web.CompositionDetail;
import com.welnemex.application.chroma.util.AppUtils;
import com.welnemex.application.chroma.util.GlideApplicationModule;
import com.welnemex.color.ColorConverter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class provides the implementation and functionality
 * of a remote product detail and holds vendor related internals
 * dependent on the vendor providing product details for its listed
 * products.
 */

public class RemoteProductDetail implements Colorable, ProductDetail {
    private String hex;
    public String uuid;
    private List<CompositionDetail> colors;
    private JsonArray attributes; // JObject
    private JsonArray images;// JObject
    private HashMap<String, String> reverseTranslations;

    public RemoteProductDetail() {

    }

    public RemoteProductDetail(JsonObject json) {
        fromJSON(json);
    }

    @Override
    public String findKeyFromTranslations(String key) {
        // Returns the mapped key when the map has one, else the key unchanged; a null map, as on
        // an object never passed through fromJSON, also gives back the key.
        String translatedKey = key;
        if (reverseTranslations != null) {
            if (reverseTranslations.containsKey(key)) {
                translatedKey = reverseTranslations.get(key);
            }
        }
        return translatedKey;
    }

    @Override
    public boolean isVendor(String vendor) {
        return findAttribute("vendor").equals(vendor);
    }

    @Override
    public double getColorDifference() {
        // -1 is the value the interface uses for no available result; this class computes no
        // difference.
        return -1;
    }

    @Override
    public boolean hasMatchQualityRating() {
        return false;
    }

    @Override
    public int getMatchQualityRating() {
        return 0;
    }

    @Override
    public void loadAndAttachImageThumbnail(ImageView imageView) {
        // Unlike loadAndAttachImage, this loop does not stop at a match: every image entry with a
        // "thumb" member is passed to Glide for the same view. A null or empty array instead fills
        // the view's background with the hex color.
        if (images != null && images.size() > 0) {
            for (JsonElement image_element : images) {
                JsonElement thumb = image_element.getAsJsonObject().get("thumb");
                if (thumb != null) {
                    GlideApplicationModule.load(imageView, thumb.getAsString());
                }
            }
        } else {
            imageView.setBackgroundColor(toColor());
        }
    }

    // Load image to fit ImageView by calling glide.
    @Override
    public boolean loadAndAttachImage(ImageView imageView, ProgressBar progressBar) {
        // Returns true only when an entry with a "full" URL was found and handed to Glide, after
        // which the loop stops; images present but none with "full" gives false and leaves the
        // background unchanged.
        boolean ret_val = false;
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        if (images != null && images.size() > 0) {
            for (JsonElement image_element : images) {
                JsonElement full = image_element.getAsJsonObject().get("full");
                if (full != null) {
                    GlideApplicationModule.load(imageView, full.getAsString(), progressBar);
                    ret_val = true;
                    break;
                }
            }
        } else {
            imageView.setBackgroundColor(toColor());
        }
        return ret_val;
    }

    @Override
    public String getUUID() {
        return this.uuid;
    }

    @Override
    public String getVendorURL() {
        return this.findAttribute("vendor_url");
    }

    @Override
    public String getProductURL() {
        return this.findAttribute("product_url");
    }

    @Override
    public JsonArray getAttributes() {
        return this.attributes;
    }

    @Override
    public int toColor() {
        // Color.parseColor throws IllegalArgumentException for a hex string it cannot parse, so
        // toLab and toVariableHexCode fail the same way.
        return Color.parseColor(this.hex);
    }

    @Override
    public List<CompositionDetail> getDisplayableColors() {
        // Both color getters return the stored list itself, not a copy, so changes a caller makes
        // show up in this object and in toGSON.
        return this.colors;
    }

    @Override
    public List<CompositionDetail> getRawColors() {
        return this.colors;
    }

    @Override
    public String toHexCode() {
        return this.hex;
    }

    @Override
    public ColorConverter.Lab toLab() {
        return new ColorConverter.RGB(this.toColor()).toLAB();
    }

    @Override
    public String toVariableHexCode() {
        int adjusted = AppUtils.toVariableRGB(this.toColor());
        // Uppercase hex, zero-padded: an adjusted value of 0xFF gives "#0000FF".
        return String.format(Locale.getDefault(), "#%06X", adjusted);
    }

    @Override
    public JSONObject toJSONObject() throws JSONException {
        return new JSONObject();
    }

    @Override
    public Bundle toLoggableBundle() {
        return new Bundle();
    }

    @Override
    public JsonElement toGSON() {
        JsonObject json = new JsonObject();
        json.addProperty("uuid", this.uuid);
        json.addProperty("hex", this.hex);
        json.add("attrs", this.attributes);
        // Optional members are written only when set; after fromJSON the translation map is never
        // null, so "r_translations" is then always written, as an empty object if the input had
        // none.
        if (this.images != null) {
            json.add("imgs", this.images);
        }
        if (this.reverseTranslations != null) {
            JsonObject translations = new JsonObject();
            for (HashMap.Entry<String, String> entry : this.reverseTranslations.entrySet()) {
                translations.addProperty(entry.getKey(), entry.getValue());
            }
            json.add("r_translations", translations);
        }
        JsonArray colors = new JsonArray();
        for (CompositionDetail cd : this.getRawColors()) {
            colors.add(cd.toGSON());
        }
        json.add("colors", colors);

        return json;
    }

    @Override
    public void fromJSON(JsonElement dto) {
        JsonObject json = dto.getAsJsonObject();
        // hex, uuid, attrs and colors are required: Gson's get returns null for an absent member,
        // and the following call then throws.
        this.hex = json.get("hex").getAsString();
        this.uuid = json.get("uuid").getAsString();
        this.attributes = json.get("attrs").getAsJsonArray();
        if (json.has("imgs")) {
            // When "imgs" is absent the images field keeps whatever it held before, while colors
            // and the translation map are rebuilt from scratch on each call.
            this.images = json.get("imgs").getAsJsonArray();
        }

        this.colors = new ArrayList<>();
        for (JsonElement color : json.get("colors").getAsJsonArray()) {
            CompositionDetail cd = new CompositionDetail();
            cd.fromJSON(color.getAsJsonObject());
            this.colors.add(cd);
        }
        this.reverseTranslations = new HashMap<>();
        if (json.has("r_translations")) {
            JsonObject rt = json.get("r_translations").getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : rt.entrySet()) {
                this.reverseTranslations.put(entry.getKey(), entry.getValue().getAsString());
            }
        }
    }

    //Find attribute in Translated list of attrs for the desired key being local
    @Override
    public String findAttribute(String key) {
        for (JsonElement elem : this.attributes) {
            for (Map.Entry<String, JsonElement> entry : elem.getAsJsonObject().entrySet()) {
                // The stored attribute key is translated before comparing, so the argument is the
                // local name: with attrs [{"k":"v1"}] and r_translations {"k":"vendor"},
                // findAttribute("vendor") returns "v1". The first match in array order wins.
                if (this.findKeyFromTranslations(entry.getKey()).equals(key)) {
                    return entry.getValue().getAsString();
                }
            }
        }
        // An empty string, not null, signals no match, so callers such as isVendor can call equals
        // on the result directly.
        return "";
    }

    @Override
    public JsonArray getImages() {
        return this.images;
    }
}
