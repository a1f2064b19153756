/*
 * Holds the parameters of one product search: paging (limit, skip), a free-text term, sort
 * entries, a filter, and color criteria. The color criteria can be an adjusted Lab, a device Lab
 * with its batch, unified batch Labs, or two encrypted strings. setColorInfo picks which color
 * fields to fill from a Colorable or a ColorInputEvent, and always clears the earlier color state
 * first. The same state is written three ways: toJSONObject and toLoggableBundle use flat keys,
 * while toGSON nests the Lab maps and adds lang and includeDE, in the shape fromJSON reads back.
 * dispatchColorInputEvent turns the stored Labs back into a ColorInputEvent on the default
 * EventBus.
 */
package com.welnemex.application.chroma.datamodel.web;

import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.welnemex.application.chroma.Jsonable;
import com.welnemex.application.chroma.datamodel.ChromaReading;
import com.welnemex.application.chroma.datamodel.Loggable;
import com.welnemex.application.chroma.datamodel.events.ColorInputEvent;
import com.welnemex.application.chroma.datamodel.preference.GeneralAppPreferences;
import com.welnemex.application.chroma.datamodel.v2.Colorable;
import com.welnemex.application.chroma.datamodel.v2.SearchableColor;
import com.welnemex.application.chroma.datamodel.v2.converters.JsonConverter;
import com.welnemex.color.ColorConverter;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchBody implements Jsonable, Loggable {
    private double device_lab_search_radius;
    /**
     * Starts at 10, and setAdjustedLabConfiguration is always passed 10 here, but clearColorInfo
     * resets it to 0.
     */
    private double adjusted_lab_search_radius = 10;
    private String device_batch;
    /**
     * Keyed "d50L", "d50a" and "d50b"; null means no device-specific search, which
     * hasDeviceSpecificConfiguration tests.
     */
    private HashMap<String,Double> device_lab;
    /**
     * Copied element by element from a ChromaReading's unified colors, and written only by toGSON,
     * as "unifiedBatchLabs".
     */
    private JsonArray unified_batched_labs;

    private HashMap<String,Double> adjusted_lab;

    private Filterables filter;
    /**
     * Paging defaults to 250 results starting at offset 0, because skip is not initialised.
     */
    private int limit = 250;
    private int skip;
    private String text_term;
    /**
     * Each entry is a one-property object {field: type}, kept in the order it was added.
     */
    private JsonArray sort;
    /**
     * emcs and eadj are set only for a CompositionDetail with no unadjusted color, and only toGSON
     * sends them.
     */
    private String emcs;
    private String eadj;

    public SearchBody() {}

    /**
     * Fails unless jsonData has "skip" and "limit", because fromJSON reads both without checking.
     */
    public SearchBody(JsonObject jsonData){
        this.fromJSON(jsonData);
    }

    public SearchBody setFilter(Filterables filter) {
        this.filter = filter;
        return this;
    }
    public Filterables getFilter(){
        return this.filter;
    }

    public SearchBody setLimit(int limit) {
        this.limit = limit;
        return this;
    }

    public void setSkip(int skip) {
        this.skip = skip;
    }

    public SearchBody setSearchTerm(CharSequence search) {
        // An empty or null term is stored as null, so the JSON and Bundle outputs leave out
        // text_term altogether.
        text_term = !TextUtils.isEmpty(search) ? search.toString() : null;
        return this;
    }

    public SearchBody clearSort(){
        if(sort != null) sort = null;
        return this;
    }

    /**
     * Appends and never replaces, so calling this twice with the same field gives two sort
     * entries, for example [{"name":"asc"},{"name":"desc"}].
     */
    public SearchBody addSortingTechnique(String aField, String aType){
        JsonObject obj = new JsonObject();
        obj.addProperty(aField,aType);
        if(sort == null){
            sort = new JsonArray();
        }
        sort.add(obj);
        return this;
    }

    /**
     * Replaces any earlier device map with a new one, rather than merging into it.
     */
    private void setDeviceSpecificConfiguration(ColorConverter.Lab lab, double search_radius, String deviceBatch ) {
        device_lab = new HashMap<>();
        device_lab.put("d50L",lab.getL());
        device_lab.put("d50a",lab.getA());
        device_lab.put("d50b",lab.getB());
        this.device_lab_search_radius = search_radius;
        this.device_batch = deviceBatch;
    }
    /**
     * Both clears run first, so a null colorable leaves the body with no color criteria at all.
     * The type tests are tried in order. A CompositionDetail whose hasUnadjustedColor is true
     * falls through to the SearchableColor test, then to the plain Lab branch.
     */
    public SearchBody setColorInfo(Colorable colorable) {
        clearDeviceConfiguration();
        clearColorInfo();

        if(colorable != null) {
            if(colorable instanceof CompositionDetail && !((CompositionDetail) colorable).hasUnadjustedColor()) {
                this.eadj = ((CompositionDetail) colorable).getEncryptedAdjustment();
                this.emcs = ((CompositionDetail) colorable).getEncryptedColors();
            } else if (colorable instanceof SearchableColor) {
                setSearchableColor((SearchableColor) colorable);
            }else {
                // A plain Colorable sets only the adjusted Lab with radius 10. device_lab stays
                // null, so the device keys are left out of every output.
                setAdjustedLabConfiguration(colorable.toLab(), 10);
            }

            // This runs after the branch above, whichever branch was taken, so a ChromaReading
            // adds its unified Labs on top of its Lab criteria.
            if(colorable instanceof ChromaReading && ((ChromaReading) colorable).getUnifiedColors() != null){
                this.unified_batched_labs = new JsonArray();
                for(int i = 0; i < ((ChromaReading) colorable).getUnifiedColors().size(); i++){
                    unified_batched_labs.add(((ChromaReading) colorable).getUnifiedColors().get(i));
                }
            }
        }
        return this;
    }
    /**
     * Leaves adjusted_lab, emcs and eadj in place; only clearColorInfo removes those.
     */
    public SearchBody clearDeviceConfiguration(){
        unified_batched_labs = null;
        device_lab = null;
        device_batch = null;
        return this;
    }

    private void setAdjustedLabConfiguration(ColorConverter.Lab lab, double search_radius) {
        adjusted_lab = new HashMap<>();
        adjusted_lab.put("d50L",lab.getL());
        adjusted_lab.put("d50a",lab.getA());
        adjusted_lab.put("d50b",lab.getB());
        this.adjusted_lab_search_radius = search_radius;
    }

    /**
     * When the event reports a cleared input, both clears run. Otherwise the other overload runs,
     * and it clears as well before setting anything.
     */
    public SearchBody setColorInfo(ColorInputEvent event){
        if(event.didClearColorInput()){
            clearColorInfo();
            clearDeviceConfiguration();
        }else {
            setColorInfo(event.getColorable());
        }
        return this;
    }
    /**
     * Fills both Labs, each with radius 10, and takes the batch from the color. This is the one
     * path that sets device_lab and adjusted_lab together, which dispatchColorInputEvent relies
     * on.
     */
    private SearchBody setSearchableColor(SearchableColor color){
        this.clearColorInfo();
        if(color == null){
            clearColorInfo();
            clearDeviceConfiguration();
        }else {
            setAdjustedLabConfiguration(color.toAdjustedColor(),10);
            setDeviceSpecificConfiguration(color.toUnadjustedColor(),10,color.getBatch());
        }
        return this;
    }
    public String getBatchDeviceClass(){
        return device_batch;
    }

    public HashMap<String, Double> getDeviceLab() {
        return device_lab;
    }

    public boolean hasDeviceSpecificConfiguration() {
        return device_lab != null;
    }

    public boolean hasUnificationLabColors(){
        return unified_batched_labs != null;
    }

    public JsonArray getUnificationBatchLabJson(){
        return unified_batched_labs;
    }

    public boolean hasColorInfo(){
        return adjusted_lab != null;
    }

    /**
     * Requires device_lab to be non-null with all three keys, since each Double is unboxed. The
     * Lab is built as D50 with the 2-degree observer.
     */
    ColorConverter.Lab toDeviceSpecificLab() {
        return new ColorConverter.Lab(device_lab.get("d50L"),
                device_lab.get("d50a"),
                device_lab.get("d50b"),
                ColorConverter.Illuminate.D50,
                ColorConverter.Observer.TWO_DEGREE);
    }

    /**
     * Builds the flat request form. The device block also adds device_hex, which is the device Lab
     * converted to sRGB hex. emcs, eadj, sort and the unified Labs are not included. If a
     * JSONException is thrown, null is returned instead of a partial object.
     */
    @SuppressWarnings("TryWithIdenticalCatches")
    @Override
    public JSONObject toJSONObject() {
        JSONObject jsonRequest = null;
        try {
            jsonRequest = new JSONObject();
            jsonRequest.put("limit",limit);
            jsonRequest.put("skip",skip);

            if (!TextUtils.isEmpty(text_term)) {
                jsonRequest.put("text_term",text_term);
            }
            if(this.device_lab!= null) {
                jsonRequest.put("device_lab_d50L", device_lab.get("d50L"));
                jsonRequest.put("device_lab_d50a", device_lab.get("d50a"));
                jsonRequest.put("device_lab_d50b", device_lab.get("d50b"));
                jsonRequest.put("device_lab_search_radius",device_lab_search_radius);
                jsonRequest.put("device_batch", device_batch);
                jsonRequest.put("device_hex",toDeviceSpecificLab().toRGB(ColorConverter.RGBSpace.sRGB).toHexString());
            }
            if (adjusted_lab != null) {
                jsonRequest.put("adjusted_d50L", adjusted_lab.get("d50L"));
                jsonRequest.put("adjusted_d50a", adjusted_lab.get("d50a"));
                jsonRequest.put("adjusted_d50b", adjusted_lab.get("d50b"));
                jsonRequest.put("adjusted_lab_search_radius",adjusted_lab_search_radius);
            }
            if(filter != null){
                jsonRequest.put("filter", filter.toJSONObject());
            }


        } catch (JSONException e) {
            e.printStackTrace();
            jsonRequest = null;
        }
        return jsonRequest;
    }

    /**
     * Mirrors toJSONObject key for key, with the filter as a nested Bundle, and has no exception
     * path.
     */
    @SuppressWarnings("NullableProblems")
    @Override
    public Bundle toLoggableBundle() {
        Bundle bundle = new Bundle();
        bundle.putInt("limit",limit);
        bundle.putInt("skip",skip);

        if (!TextUtils.isEmpty(text_term)) {
            bundle.putString("text_term",text_term);
        }
        if(this.device_lab!= null) {
            bundle.putDouble("device_lab_d50L", device_lab.get("d50L"));
            bundle.putDouble("device_lab_d50a", device_lab.get("d50a"));
            bundle.putDouble("device_lab_d50b", device_lab.get("d50b"));
            bundle.putDouble("device_lab_search_radius",device_lab_search_radius);
            bundle.putString("device_batch", device_batch);
            bundle.putString("device_hex",toDeviceSpecificLab().toRGB(ColorConverter.RGBSpace.sRGB).toHexString());
        }
        if (adjusted_lab != null) {
            bundle.putDouble("adjusted_d50L", adjusted_lab.get("d50L"));
            bundle.putDouble("adjusted_d50a", adjusted_lab.get("d50a"));
            bundle.putDouble("adjusted_d50b", adjusted_lab.get("d50b"));
            bundle.putDouble("adjusted_lab_search_radius",adjusted_lab_search_radius);
        }
        if(filter != null){
            bundle.putBundle("filter", filter.toLoggableBundle());
        }
        return bundle;
    }

    @Override
    public String toString(){
        return JsonConverter.serialize(this,"{}");
    }

    /**
     * Clears only the color and device state. The filter, sort, text term and paging are kept, and
     * the adjusted radius drops to 0.
     */
    public SearchBody clearColorInfo() {
        emcs = null;
        eadj = null;
        adjusted_lab = null;
        adjusted_lab_search_radius = 0;
        unified_batched_labs = null;
        device_batch = null;
        device_lab = null;
        return this;
    }

    /**
     * Persists this body as the saved search criteria through GeneralAppPreferences.
     */
    public void save() {
        GeneralAppPreferences.getInstance().setSearchCriteria(this);
    }

    public String getSearchTerm() {
        return text_term;
    }

    /**
     * The device branch also reads adjusted_lab, so it needs both maps set, as setSearchableColor
     * leaves them. With only the adjusted Lab, a plain Lab event is posted. With neither, nothing
     * is posted.
     */
    public void dispatchColorInputEvent() {
        if(hasDeviceSpecificConfiguration()){
            ChromaReading reading = new ChromaReading();
            JsonObject son = new JsonObject();
            son.addProperty("d50L",device_lab.get("d50L"));
            son.addProperty("d50a",device_lab.get("d50a"));
            son.addProperty("d50b",device_lab.get("d50b"));
            reading.setUnadjustedSON(son,device_batch);
            son = new JsonObject();
            son.addProperty("d50L",adjusted_lab.get("d50L"));
            son.addProperty("d50a",adjusted_lab.get("d50a"));
            son.addProperty("d50b",adjusted_lab.get("d50b"));
            reading.setAdjustedJSON(son);
            EventBus.getDefault().post(new ColorInputEvent(reading,1,false));
        }else if(hasColorInfo()){
            EventBus.getDefault().post(new ColorInputEvent(new Colorable.Lab(new ColorConverter.Lab(adjusted_lab.get("d50L"),adjusted_lab.get("d50a"),adjusted_lab.get("d50b"),ColorConverter.Illuminate.D50))));
        }
    }

    /**
     * Always true, and sent as "includeDE" by toGSON.
     */
    public boolean isIncludeDE() {
        return true;
    }

    /**
     * Read from the user preferences each time it is called, and sent as "lang" by toGSON;
     * fromJSON does not read it back.
     */
    public String getLang() {
        return GeneralAppPreferences.getUserAppPreferences().getLangCode();
    }

    public int getLimit() {
        return limit;
    }

    public int getSkip() {
        return skip;
    }

    /**
     * Returns the adjusted_lab map itself, so changes made through it change this body.
     */
    public Map<String,Double> getColorInfo() {
        return adjusted_lab;
    }


    @Override
    public JsonElement toGSON() {
        JsonObject jsonObject = new JsonObject();

        jsonObject.addProperty("lang",getLang());
        jsonObject.addProperty("skip",skip);
        jsonObject.addProperty("limit",limit);
        // Written even when null (a null member is dropped from the JSON text); fromJSON reads it only when set.
        jsonObject.addProperty("text_term",text_term);
        jsonObject.addProperty("includeDE",isIncludeDE());
        if(unified_batched_labs != null){
            jsonObject.add("unifiedBatchLabs",unified_batched_labs);
        }
        if(adjusted_lab != null) {
            jsonObject.addProperty("adjusted_lab_search_radius",adjusted_lab_search_radius);
            JsonObject jObj = new JsonObject();
            for (Map.Entry<String,Double> e : adjusted_lab.entrySet()) {
                jObj.addProperty(e.getKey(), e.getValue());
            }
            jsonObject.add("adjusted_lab", jObj);
        }
        if(device_lab != null){
            // device_batch may be null. addProperty then stores a JSON null, which fromJSON checks
            // for before it calls getAsString.
            jsonObject.addProperty("device_batch",device_batch);
            jsonObject.addProperty("device_lab_search_radius",device_lab_search_radius);
            JsonObject jObj = new JsonObject();
            for (Map.Entry<String,Double> e  : device_lab.entrySet()) {
                jObj.addProperty(e.getKey(), e.getValue());
            }
            jsonObject.add("device_lab", jObj);
        }
        // An empty string counts as absent here, so it is left out just as null is.
        if(!TextUtils.isEmpty(eadj)){
            jsonObject.addProperty("eadj",eadj);
        }
        if(!TextUtils.isEmpty(emcs)){
            jsonObject.addProperty("emcs",emcs);
        }

        if(sort != null){
            jsonObject.add("sort",sort);
        }


        if(filter != null){
            jsonObject.add("filter",filter.toGSON());
        }

        return jsonObject;
    }

    @Override
    public void fromJSON(JsonElement aJsonElement) {
        // skip and limit must be present. All other keys are optional.
        JsonObject jsonObject = aJsonElement.getAsJsonObject();
        // Tells Gson to read the Lab sub-objects back as HashMap<String, Double>.
        Type type = new TypeToken<HashMap<String, Double>>(){}.getType();
        // Keys missing from the input leave the matching fields unchanged rather than resetting
        // them, so calling this on a used body can keep old color or sort state.
        skip = jsonObject.get("skip").getAsInt();
        limit = jsonObject.get("limit").getAsInt();
        text_term = jsonObject.has("text_term") && !jsonObject.get("text_term").isJsonNull() ? jsonObject.get("text_term").getAsString() : null;
        if(jsonObject.has("unifiedBatchLabs")){
            unified_batched_labs = jsonObject.getAsJsonArray("unifiedBatchLabs");
        }
        if(jsonObject.has("adjusted_lab")) {
            // The radius key must be present whenever adjusted_lab is. It is read with getAsInt,
            // so a stored 10.0 comes back as 10.
            adjusted_lab_search_radius = jsonObject.get("adjusted_lab_search_radius").getAsInt();
            adjusted_lab = JsonConverter.getInstance().fromJson(jsonObject.getAsJsonObject("adjusted_lab"), type);
        }
        if(jsonObject.has("device_lab")){
            // A JSON null batch, as toGSON writes when no batch was set, is read back as Java
            // null.
            device_batch = jsonObject.has("device_batch") && !jsonObject.get("device_batch").isJsonNull() ? jsonObject.get("device_batch").getAsString() : null;
            device_lab_search_radius = jsonObject.get("device_lab_search_radius").getAsInt();
            device_lab = JsonConverter.getInstance().fromJson(jsonObject.getAsJsonObject("device_lab"), type);
        }
        if(jsonObject.has("eadj")){
            eadj = jsonObject.get("eadj").getAsString();
        }
        if(jsonObject.has("emcs")){
            emcs = jsonObject.get("emcs").getAsString();
        }
        if(jsonObject.has("sort")){
            sort = jsonObject.getAsJsonArray("sort");
        }
        if(jsonObject.has("filter")){
            filter = new Filterables(jsonObject.getAsJsonObject("filter"));
        }
    }
}
