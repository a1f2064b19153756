package com.welnemex.application.chroma.datamodel.web;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.welnemex.application.chroma.Jsonable;
import com.welnemex.application.chroma.datamodel.Loggable;
import com.welnemex.application.chroma.datamodel.v2.SearchableColor;
import com.welnemex.application.chroma.util.AppUtils;
import com.welnemex.color.ColorConverter;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Color Composition refers to a specific RGB Key ( i.e #FFFFFF) and is associated with a few other pieces of data.
 * This object can contain a JSON array of multiple unadjusted colors.
 *
 */
public class CompositionDetail implements Jsonable,Loggable,SearchableColor {

    /**
     * Read with getAsShort, so values outside the short range wrap: 70000 is stored as 4464.
     */
    private int comp;
    private String name;
    private String hex;
    /**
     * Object with d50L, d50a and d50b keys.
     */
    private JsonObject lab;
    private String emcs;
    private String eadj;
    /**
     * Raw measured colors. Each entry is an object that may carry a batch and a lab.
     */
    private JsonArray mcs;

    public String getHex(){
        return hex;
    }

    /**
     * <p>Returns integer RGB value. If the hex variable is empty it will send back a default black color.</p>
     * @see android.graphics.Color
     * @return returns an integer value of this composition. Black by default.
     */
    public int getColor(){
        // Null or empty hex gives black. A non-empty malformed hex still throws from
        // Color.parseColor.
        return TextUtils.isEmpty(hex)?Color.BLACK:Color.parseColor(hex);
    }

    /**
     * Returns the lab adjusted color object associated with this composition.
     *
     * @see com.welnemex.color.ColorConverter.Lab
     * @return the lab adjusted color
     */
    public JsonObject getAdjustedLab(){
        return lab;
    }

    /**
     * Returns the list of collected raw colors for this adjusted color.
     *
     * @see JsonArray
     * @return the raw collected color set.
     */
    public JsonArray getMeasuredColors(){
        return mcs;
    }

    @Override
    public ColorConverter.Lab toLab() {

        if(lab != null) {
            // A stored lab takes priority and must contain all three d50 keys. A missing key
            // throws NullPointerException.
            return new ColorConverter.Lab( lab.get("d50L").getAsDouble(), lab.get("d50a").getAsDouble(), lab.get("d50b").getAsDouble(), ColorConverter.Illuminate.D50);
        }else{

            // Without a stored lab, the Lab is derived from hex.
            return new ColorConverter.RGB(toColor()).toLAB();
        }

    }

    @Override
    public int toColor() {
        // Unlike getColor, there is no black default. A null or malformed hex throws.
        return Color.parseColor(hex);
    }

    @Override
    public String toHexCode() {
        return hex;
    }

    @Override
    public String toVariableHexCode() {
        // Six uppercase hex digits, zero-padded: a value of 255 yields "#0000FF".
        return String.format("#%06X", AppUtils.toVariableRGB(toColor()));
    }

    @Override
    public boolean hasUnadjustedColor() {
        // True whenever mcs is present, even if it is empty. toUnadjustedColor can therefore still
        // return null.
        return mcs != null;
    }

    @Override
    public ColorConverter.Lab toAdjustedColor() {
        return toLab();
    }

    @Override
    public ColorConverter.Lab toUnadjustedColor() {

        ColorConverter.Lab output=null;

        if(hasUnadjustedColor()) {

            JsonObject target = findBestUnadjustedColor();
            if (target != null) {
                // Relies on the chosen entry having a lab object with d50L, d50a and d50b.
                target = target.get("lab").getAsJsonObject();
                output = new ColorConverter.Lab(target.get("d50L").getAsDouble(), target.get("d50a").getAsDouble(), target.get("d50b").getAsDouble(), ColorConverter.Illuminate.D50);
            }
        }

        return output;
    }


    /**
     * <p>Traverses the raw colors (Raw Composition) to find the best possible scan.</p>
     *
     * <p> The order of operations for which to find the best possible scan:
     * <ol>
     *     <li>The first color whose batch value is 84.</li>
     *     <li>Otherwise the first color that has a lab value.</li>
     * </ol>
     * </p>
     * @return a raw/unadjusted color if it is found in the node, null otherwise.
     */
    private JsonObject findBestUnadjustedColor(){

        // Two passes are needed so that a batch match anywhere beats an earlier entry that only
        // has a lab. Batch is compared as a string: the number 84 matches, but 84.0 reads as
        // "84.0" and does not. Every element must be an object.
        for (JsonElement element : mcs) {
            JsonObject jObj = element.getAsJsonObject();
            if (jObj.has("batch") && jObj.get("batch").getAsString().equals("84")) {
                return jObj;
            }
        }

        // Start over to find any color with a lab value.
        for (JsonElement element : mcs) {
            JsonObject jObj = element.getAsJsonObject();
            if (jObj.has("lab") ) {
                return jObj;
            }
        }

        return null;
    }


    @Override
    public String getBatch() {
        String output = null;
        if(hasUnadjustedColor()) {
            JsonObject target = findBestUnadjustedColor();
            if (target != null)
                output = target.has("batch") ? target.get("batch").getAsString() : null;
        }
        return output;
    }

    String getEncryptedAdjustment() {
        return eadj;
    }

    String getEncryptedColors() {
        return emcs;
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
        // Null fields become JsonNull. The shared Gson omits null members when writing text, so
        // fromJSON's has() checks see them as absent.
        JsonObject appended = new JsonObject();
        appended.addProperty("comp",comp);
        appended.addProperty("name", name);
        appended.addProperty("hex", hex);
        appended.addProperty("emcs", emcs);
        appended.addProperty("eadj", eadj);
        appended.add("lab", lab);
        appended.add("mcs", mcs);
        return appended;
    }

    @Override
    public void fromJSON(JsonElement json) {

        JsonObject jObj = json.getAsJsonObject();
        // comp and hex are required; if either is missing, this throws. The other fields are
        // optional.
        comp = jObj.get("comp").getAsShort();
        name = jObj.has("name") ? jObj.get("name").getAsString() : null;
        hex = jObj.get("hex").getAsString();

        if(jObj.has("emcs")){
            emcs = jObj.get("emcs").getAsString();
        }
        if(jObj.has("eadj")){
            eadj = jObj.get("eadj").getAsString();
        }

        if( jObj.has("lab")) {
            lab = jObj.get("lab").getAsJsonObject();
        }

        if(jObj.has("mcs")){
            mcs = jObj.get("mcs").getAsJsonArray();
        }

    }

}
