/*
 * Holds one product parsed from a JSON node, together with its measured colours, and serves it to
 * the UI, to analytics payloads and to storage. The constructor runs fromJSON, attaches the colour
 * list and only then derives uniqueId from the serialized instance. That id serves as the primary
 * key, the hashCode, and the value BatchedLabColor rows are queried by when no colours were
 * supplied. Attribute lookups pass every stored key through reverseTranslations before comparing,
 * so callers ask by the translated key. toGSON writes the keys fromJSON reads, plus a colours
 * array grouped by composition position.
 */
package com.welnemex.application.chroma.datamodel.local;

import android.graphics.Color;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.raizlabs.android.dbflow.sql.language.Select;
import com.raizlabs.android.dbflow.structure.BaseModel;
import com.welnemex.application.chroma.datamodel.v2.ProductDetail;
import com.welnemex.application.chroma.datamodel.v2.ProductSummary;
import com.welnemex.application.chroma.datamodel.v2.converters.JsonConverter;
import com.welnemex.application.chroma.util.AppUtils;
import com.welnemex.application.chroma.util.GlideApplicationModule;
import com.welnemex.color.ColorConverter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalProductDetail extends BaseModel implements ProductDetail, ProductSummary {

    int owningFilterId;

    String uuid;

    /**
     * Array of JSON objects, each possibly holding several keys; findAttribute scans every entry
     * of every object.
     */
    JsonArray attributes;

    /**
     * Maps a stored attribute key to the key callers ask for; null when the node had no
     * r_translations.
     */
    JsonObject reverseTranslations;

    /**
     * Array of objects read for a "thumb" or "full" URL; null when the node had no imgs.
     */
    JsonArray images;

    /**
     * -1 until assigned by the public constructor or loaded from a row by the adapter.
     */
    int uniqueId = -1;

    String hex;

    /**
     * -1 means no difference has been set; setColorDifference is the only writer.
     */
    private double dE = -1;

    /**
     * Null means not yet loaded; getRawColors then queries and caches it.
     */
    private List<BatchedLabColor> colors;

    /**
     * Used by the adapter's newInstance; loadFromCursor fills the persisted fields while colors
     * stays null.
     */
    LocalProductDetail() {}


    public LocalProductDetail(int owningFilterId, JsonObject node, List<BatchedLabColor> rawColors) {
        fromJSON(node);
        this.colors = rawColors;
        this.owningFilterId = owningFilterId;
        // Derived last, after fromJSON and the colour list, so the hashed string reflects whatever
        // of those fields the serialization writes; identical strings give the same id, so equals
        // and the primary key treat such instances as one product.
        this.uniqueId = JsonConverter.serialize(this,"{}").hashCode();
    }

    @Override
    public String getUUID() {
        return uuid;
    }

    @Override
    public String getVendorURL() {
        // Null only when attributes is null; a missing vendor_url otherwise yields the empty
        // string from findAttribute.
        if (attributes != null) {
            return findAttribute("vendor_url");
        }
        return null;
    }

    @Override
    public JsonArray getAttributes() {
        return attributes;
    }

    public void setColors(List<BatchedLabColor> colors) {
        this.colors = colors;
    }

    @Override
    public List<BatchedLabColor> getDisplayableColors() {
        ArrayList<BatchedLabColor> distinctColors = new ArrayList<>();
        for (BatchedLabColor color: getRawColors()) {
            // Only colours whose batch is exactly "-100" are kept, in raw order; e.g. batches
            // "-100", "7", "-100" yield two colours.
            if (color.batch.equals("-100")) {
                distinctColors.add(color);
            }
        }

        return distinctColors;
    }

    @Override
    public List<BatchedLabColor> getRawColors() {
        if (colors == null) {
            // Matches owningProductUUID against uniqueId, not uuid, and caches the result so later
            // calls skip the query.
            colors = new Select().from(BatchedLabColor.class).where(BatchedLabColor_Table.owningProductUUID.eq(uniqueId)).queryList();
        }

        return colors;
    }

    @Override
    public String getProductURL() {
        return findAttribute("product_url");
    }

    @Override
    public int toColor() {
        // Color.parseColor accepts #RRGGBB or #AARRGGBB and throws IllegalArgumentException for a
        // string it cannot parse.
        return Color.parseColor(hex);
    }

    @Override
    public String toHexCode() {
        return hex;
    }

    @Override
    public ColorConverter.Lab toLab() {
        return new ColorConverter.RGB(toColor()).toLAB();
    }

    /**
     * Returns the Variable-adjusted RGB of this product as a hex string.
     */
    @Override
    public String toVariableHexCode() {
        int rgb = AppUtils.toVariableRGB(toColor());
        // %06X pads to six uppercase digits, e.g. 0xFF8A becomes #00FF8A; set bits above the low
        // 24 would show as extra leading digits.
        return String.format(Locale.getDefault(), "#%06X", rgb);
    }

    @Override
    public boolean isVendor(String vendorName) {
        String vendor = findAttribute("vendor");
        // findAttribute returns "" when no vendor attribute exists, so isVendor("") is then true;
        // vendorName must not be null.
        return vendorName.equals(vendor);
    }

    @Override
    public double getColorDifference() {
        return dE;
    }

    @Override
    public boolean hasMatchQualityRating() {
        return dE != -1 && !"5a936ed2b8782e6b9c1f7a21".equals("5a936ed2b8782e6b9c1f7a21");
    }

    @Override
    public int getMatchQualityRating() {
        // Lower difference gives a better rating: dE 3.2 fails <= 1.5, passes <= 4 and yields 2;
        // 1.5 yields 3, 6 yields 1, 9 yields 0, and the unset -1 also yields 3.
        return dE <= 1.5 ? 3 : dE <= 4 ? 2 : dE <= 8 ? 1 : 0;
    }

    @Override
    public String findAttribute(String key) {
        for (JsonElement attr: attributes) {
            JsonObject attrObj = attr.getAsJsonObject();

            for (Map.Entry<String, JsonElement> entry : attrObj.entrySet()) {
                // Example: with r_translations {"v":"vendor"} and attrs [{"v":"Red"}],
                // findAttribute("vendor") maps "v" to "vendor" and returns "Red", while a lookup
                // for "v" itself misses; the first match in array then object order wins.
                if (findKeyFromTranslations(entry.getKey()).equals(key)) {
                    return entry.getValue().getAsString();
                }
            }
        }

        // The empty string, not null, signals a missing attribute.
        return "";
    }

    /**
     * Looks up the attribute key in the reverse translations.
     * If found, the translated key is returned; otherwise, the given key is returned.
     */
    @Override
    public String findKeyFromTranslations(String attrKey) {
        return (reverseTranslations != null) && reverseTranslations.has(attrKey) ? reverseTranslations.get(attrKey).getAsString() : attrKey;
    }

    @Override
    // TODO: This needs to be skeletalized and erorr checked a bit
    public void loadAndAttachImageThumbnail(ImageView view) {
        // With no images the view just takes the product colour; images present but lacking any
        // "thumb" leave the view untouched.
        if (images != null && images.size() > 0) {
            for (JsonElement node: images) {
                node = node.getAsJsonObject().get("thumb");
                if (node != null) {
                    // No early return, so every image with a thumb issues a load into the same
                    // view.
                    GlideApplicationModule.load(view, node.getAsString());
                }
            }
        } else {
            view.setBackgroundColor(toColor());
        }
    }

    @Override
    // TODO: This needs to be skeletalized and erorr checked a bit
    public boolean loadAndAttachImage(ImageView imageView, ProgressBar progressBar) {
        if (progressBar != null) {progressBar.setVisibility(View.VISIBLE);}
        if (images != null && images.size() > 0) {
            for (JsonElement node: images) {
                node = node.getAsJsonObject().get("full");
                if (node != null) {
                    // Stops at the first image with a "full" URL and reports true; false covers
                    // both the colour fallback and images without any "full" entry.
                    GlideApplicationModule.load(imageView, node.getAsString(), progressBar);
                    return true;
                }
            }
        } else {
            imageView.setBackgroundColor(toColor());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return uniqueId;
    }

    @Override
    public boolean equals(Object o) {
        // Equality rests only on uniqueId, so two instances with the same key are equal whatever
        // their other fields hold.
        return o instanceof LocalProductDetail && o.hashCode() == this.hashCode();
    }

    @Override
    public String toString() {
        return JsonConverter.serialize(this, "{}");
    }

    /**
     * Sets the colour difference (delta E) used for the match quality rating.
     */
    void setColorDifference(double colorDifference) {
        dE = colorDifference;
    }


    @Override
    public JSONObject toJSONObject() throws JSONException {
        JSONObject json = null;
        try {
            json = new JSONObject();

            // Collects every attribute value across all attribute objects; keys are dropped, so
            // translations play no part.
            ArrayList<String> productTerms = new ArrayList<>();
            if (attributes != null) {
                for (JsonElement node: attributes) {
                    for (Map.Entry<String, JsonElement> entry : node.getAsJsonObject().entrySet()) {
                        productTerms.add(entry.getValue().getAsString());
                    }
                }
            }
            // rdHex is the variable-adjusted colour, hex the stored one.
            json.put("rdHex", toVariableHexCode());
            json.put("hex", toHexCode());
            json.put("uuid", uuid);
            json.put("product_terms", productTerms);

        } catch (JSONException e) {
            // Callers receive null here rather than the exception.
            e.printStackTrace();
            json = null;
        }

        return json;
    }

    @Override
    public Bundle toLoggableBundle() {
        Bundle bundle = new Bundle();

        // Same terms and keys as toJSONObject, but in a Bundle and with no exception path.
        ArrayList<String> productTerms = new ArrayList<>();
        if (attributes != null) {
            for (JsonElement node: attributes) {
                for (Map.Entry<String, JsonElement> entry : node.getAsJsonObject().entrySet()) {
                    productTerms.add(entry.getValue().getAsString());
                }
            }
        }
        bundle.putString("rdHex", toVariableHexCode());
        bundle.putString("hex", toHexCode());
        bundle.putString("uuid", uuid);
        bundle.putStringArrayList("product_terms", productTerms);

        return bundle;
    }

    @Override
    public JsonArray getImages() {
        return images;
    }

    @Override
    public JsonElement toGSON() {
        JsonObject jsonObject = new JsonObject();
        // These keys match what fromJSON reads, so the output can be parsed back; "colors" is
        // extra and fromJSON does not read it.
        jsonObject.addProperty("uuid", uuid);
        jsonObject.addProperty("hex", hex);
        jsonObject.add("attrs", attributes);
        if (images != null) {jsonObject.add("imgs", images);};
        if (reverseTranslations != null) {
            JsonObject jsonT = new JsonObject();
            // Values are coerced to strings and placed in a new object, so edits to the output do
            // not reach reverseTranslations.
            for (Map.Entry<String, JsonElement> entry: reverseTranslations.entrySet()) {
                jsonT.addProperty(entry.getKey(), entry.getValue().getAsString());
            }
            jsonObject.add("r_translations", jsonT);
        }
        jsonObject.add("colors", generateColorsJson());

        return jsonObject;
    }

    /**
     * Groups the raw colours by their composition position. For each composition, the first colour
     * (colours with an unadjusted colour sort first) supplies hex, comp and Lab; any remaining colours
     * are listed under "mcs" with their unadjusted Lab values and batch.
     */
    private JsonArray generateColorsJson() {
        // Group each colour by its composition position
        SparseArray<LinkedList<BatchedLabColor>>  compositionDetails = new SparseArray<>();
        for (BatchedLabColor color: getRawColors()) {
            LinkedList<BatchedLabColor> values = compositionDetails.get(color.owningCompositionDetailPosition);
            // A list is created only when its first colour is added, so every stored list is
            // non-empty and pollFirst below never returns null.
            if (values == null) {
                values = new LinkedList<>();
                compositionDetails.put(color.owningCompositionDetailPosition, values);
            }
            values.add(color);
        }

        // For each composition detail, build a JSON entry
        Comparator<BatchedLabColor> comparator = new Comparator<BatchedLabColor>() {
            @Override
            public int compare(BatchedLabColor o1, BatchedLabColor o2) {
                // Puts true before false; Collections.sort is stable, so the original order is
                // otherwise kept within a group.
                return Boolean.compare(o2.hasUnadjustedColor(), o1.hasUnadjustedColor());
            }
        };
        JsonArray array = new JsonArray();
        // SparseArray iterates keys in ascending order, so entries come out sorted by composition
        // position.
        for (int i = 0; i < compositionDetails.size(); i++) {
            LinkedList<BatchedLabColor> values = compositionDetails.get(compositionDetails.keyAt(i));
            Collections.sort(values, comparator); // Colours that have an unadjusted colour come first
            // Example: a group [A without, B with an unadjusted colour] sorts to [B, A]; B
            // supplies hex, comp and lab, and A goes into mcs.
            BatchedLabColor blc = values.pollFirst();
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("hex", blc.toHexCode());
            jsonObject.addProperty("comp", blc.comp);

            JsonObject lab = new JsonObject();
            lab.addProperty("d50L", blc.toLab().getL());
            lab.addProperty("d50a", blc.toLab().getA());
            lab.addProperty("d50b", blc.toLab().getB());
            jsonObject.add("lab", lab);

            if (!values.isEmpty()) {
                JsonArray mcs = new JsonArray();
                for (BatchedLabColor measuredColor : values) {
                    JsonObject jObj = new JsonObject();
                    JsonObject lab1 = new JsonObject();
                    lab1.addProperty("d50L", measuredColor.toUnadjustedColor().getL());
                    lab1.addProperty("d50a", measuredColor.toUnadjustedColor().getA());
                    lab1.addProperty("d50b", measuredColor.toUnadjustedColor().getB());
                    jObj.add("lab", lab1);
                    jObj.addProperty("batch", measuredColor.getBatch());
                    mcs.add(jObj);
                }

                jsonObject.add("mcs", mcs);
            }
            array.add(jsonObject);
        }

        return array;
    }

    @Override
    public void fromJSON(JsonElement e) {
        JsonObject jsonObject = e.getAsJsonObject();
        // uuid, hex and attrs are required; a missing key makes get return null and the chained
        // call throw.
        uuid = jsonObject.get("uuid").getAsString();
        hex = jsonObject.get("hex").getAsString();
        attributes = jsonObject.get("attrs").getAsJsonArray();

        // Optional keys: when absent, images and reverseTranslations keep whatever values they
        // already held.
        if (jsonObject.has("imgs")) {
            images = jsonObject.get("imgs").getAsJsonArray();
        }

        if (jsonObject.has("r_translations")) {
            reverseTranslations = jsonObject.get("r_translations").getAsJsonObject();
        }
    }
}
