/*
 * A stored colour reading that keeps its Lab values, sense values, location and per-batch colours
 * as Gson JSON nodes, and decodes them on demand into Lab and sRGB objects for the colour
 * accessors. A reading is built either from a device reading through create, which also saves it,
 * or from JSON through fromJSON. It is written out in three shapes: a flat org.json object, an
 * Android Bundle, and the nested Gson form that fromJSON reads back. Static helpers query one
 * owner's readings asynchronously and add missing table columns. The decoded colour caches are
 * filled only while null, so the JSON nodes must be set before the first colour call.
 */
package com.welnemex.application.chroma.datamodel;

import android.database.Cursor;
import android.os.Bundle;
import android.util.SparseArray;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.language.Select;
import com.raizlabs.android.dbflow.structure.BaseModel;
import com.raizlabs.android.dbflow.structure.database.transaction.QueryTransaction;
import com.welnemex.application.chroma.Jsonable;
import com.welnemex.application.chroma.controllers.AppLocationManager;
import com.welnemex.application.chroma.datamodel.events.IEvent;
import com.welnemex.application.chroma.datamodel.preference.GeneralAppPreferences;
import com.welnemex.application.chroma.datamodel.v2.AppDatabase;
import com.welnemex.application.chroma.datamodel.v2.SearchableColor;
import com.welnemex.application.chroma.datamodel.v2.converters.JsonConverter;
import com.welnemex.application.chroma.util.AppUtils;
import com.welnemex.color.ColorConverter;
import com.welnemex.color.ColorSense;
import com.welnemex.color.VTRGBCReading;
import com.welnemex.color.model.ChromaModuleInfo;

import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Identity, equality and hashing all rest on Id, so two instances with the same Id are equal
 * whatever their colour data.
 */
public class ChromaReading extends BaseModel implements Jsonable, Loggable, IEvent, SearchableColor {

    /**
     * Set to a random UUID for device readings, or taken from "_id" by fromJSON; equals and
     * hashCode read it without a null check.
     */
    String Id;

    String serial;

    String batch;

    String ownerEmail;

    Date locallyCreatedAt;

    Date locallyUpdateAt;

    /**
     * May hold "lat", "long" and "alt" keys; each is exported only if present and must then be
     * numeric.
     */
    JsonObject locationNODE;

    /**
     * Holds keys d50L, d50a and d50b; calculateColors, toJSONObject and toLoggableBundle all read
     * these three keys without checks.
     */
    JsonObject adjustedD50JSON;

    JsonObject d50LabJSON;

    /**
     * Holds senseClear, senseRed, senseGreen and senseBlue; may be null after fromJSON, and
     * toColorSense then returns null.
     */
    JsonObject senseValuesJSON;

    boolean isDeleted;

    /**
     * Each element is an object with a string "device_batch" and a "device_lab" object holding
     * d50L, d50a and d50b.
     */
    JsonArray unifiedColors;

    /**
     * Cleared for every new device reading and on every setDeleted call.
     */
    boolean isSynced;


    public JsonArray getUnifiedColors() { return unifiedColors; }


    /**
     * Decoded caches: the device constructor fills them directly, otherwise calculateColors builds
     * them from the JSON nodes on first use.
     */
    private ColorConverter.RGB mRGB;
    private ColorConverter.Lab mAdjustedD50Lab;
    private ColorConverter.Lab mUnadjustedD50Lab;

    @Override
    public ColorConverter.Lab toLab() {
        calculateColors();
        return mAdjustedD50Lab;
    }

    public void setSynced(boolean synced) {
        this.isSynced = synced;
    }
    /**
     * The sync flag is cleared even when the deleted value does not change.
     */
    public void setDeleted(boolean deleted) {
        this.setSynced(false);
        this.isDeleted = deleted;
    }


    /**
     * Each cache is built only while it is null, so repeated calls parse the JSON once. The sRGB
     * value is derived from the adjusted Lab, never from the unadjusted one, and is built in the
     * same step, so adjustedD50JSON must be present whenever mAdjustedD50Lab is still null.
     */
    private void calculateColors() {
        if (mAdjustedD50Lab == null) {
            mAdjustedD50Lab = new ColorConverter.Lab(adjustedD50JSON.get("d50L").getAsDouble(), adjustedD50JSON.get("d50a").getAsDouble(),
                                                     adjustedD50JSON.get("d50b").getAsDouble(), ColorConverter.Illuminate.D50,
                                                     ColorConverter.Observer.TWO_DEGREE
            );
            mRGB = mAdjustedD50Lab.toRGB(ColorConverter.RGBSpace.sRGB);
        }

        if (mUnadjustedD50Lab == null) {
            mUnadjustedD50Lab = new ColorConverter.Lab(d50LabJSON.get("d50L").getAsDouble(), d50LabJSON.get("d50a").getAsDouble(),
                                                       d50LabJSON.get("d50b").getAsDouble(),
                                                       ColorConverter.Illuminate.D50, ColorConverter.Observer.TWO_DEGREE
            );
        }
    }

    @Override
    public boolean hasUnadjustedColor() {
        return true;
    }

    @Override
    public ColorConverter.Lab toAdjustedColor() {
        calculateColors();
        return mAdjustedD50Lab != null ? mAdjustedD50Lab : mUnadjustedD50Lab;
    }

    public ColorSense toColorSense() {

        if (senseValuesJSON == null) {
            return null;
        }

        return new ColorSense(
                senseValuesJSON.get("senseClear").getAsDouble(),
                senseValuesJSON.get("senseRed").getAsDouble(),
                senseValuesJSON.get("senseGreen").getAsDouble(),
                senseValuesJSON.get("senseBlue").getAsDouble(),
                ""
        );
    }

    @Override
    public ColorConverter.Lab toUnadjustedColor() {
        calculateColors();
        return mUnadjustedD50Lab;
    }

    public ColorConverter.RGB toRGB() {
        calculateColors();
        return mRGB;
    }

    @Override
    public String toHexCode() {
        // toColor returns a packed int whose top byte toHexString keeps, and substring(2) drops
        // those two digits; for example 0xFF336699 gives "ff336699", then "336699", then
        // "#336699".
        return "#" + Integer.toHexString(this.toColor()).substring(2).toUpperCase( );
    }

    @Override
    public String toVariableHexCode() {
        int c = AppUtils.toVariableRGB(this.toColor());
        // Zero-padded to six digits after the '#'.
        return String.format(Locale.getDefault(), "#%06X", c);
    }
    @Override
    public int toColor() {
        calculateColors();
        return mRGB.getColor();
    }

    /**
     * Builds a new unsynced reading from a device reading: it fills the caches first, then writes
     * JSON copies of them so the stored form matches what the accessors return.
     */
    private ChromaReading(VTRGBCReading reading, ChromaModuleInfo chromaDevice) {
        this.Id = UUID.randomUUID().toString();

        this.serial = chromaDevice.getSerialNumber();
        this.batch = String.valueOf(chromaDevice.getBatch());

        // Both Lab values come from the reading's XYZ under the D50 illuminant; the adjusted one
        // also gives the sRGB cache.
        mAdjustedD50Lab = reading.getXYZ(ColorConverter.Illuminate.D50).toLab();
        mUnadjustedD50Lab = reading.getUnadjustedXYZ(ColorConverter.Illuminate.D50).toLab();
        mRGB = mAdjustedD50Lab.toRGB(ColorConverter.RGBSpace.sRGB);

        this.adjustedD50JSON = JsonConverter.getJsonNode(this.mAdjustedD50Lab);
        this.d50LabJSON = JsonConverter.getJsonNode(this.mUnadjustedD50Lab);

        final JsonObject senseJSON = new JsonObject();
        senseJSON.addProperty("senseClear", reading.getColorSense().getSenseClear().doubleValue());
        senseJSON.addProperty("senseRed", reading.getColorSense().getSenseRed().doubleValue());
        senseJSON.addProperty("senseGreen", reading.getColorSense().getSenseGreen().doubleValue());
        senseJSON.addProperty("senseBlue", reading.getColorSense().getSenseBlue().doubleValue());
        this.senseValuesJSON = senseJSON;

        // The owner is the current app user; all() later filters on this email.
        this.ownerEmail = GeneralAppPreferences.getUserAppPreferences().getCurrentUserEmail();
        // Both timestamps get the same Date instance, so a new reading starts with equal created
        // and updated times.
        this.locallyUpdateAt = this.locallyCreatedAt = new Date();
        this.locationNODE = AppLocationManager.getInstance().getLocationJSON();

        // If getUnifiedColors throws, unifiedColors stays null; if a later step throws, the array
        // keeps the entries added so far. Either way the rest of construction goes on.
        try {
            SparseArray<ColorConverter.Lab> batchSet = reading.getUnifiedColors();
            this.unifiedColors = new JsonArray();
            for (int i = 0; i < batchSet.size(); i++) {
                JsonObject j = new JsonObject();
                // SparseArray is read by index, and the int key is stored as a string; for example
                // key 7 becomes "7".
                j.addProperty("device_batch", String.valueOf(batchSet.keyAt(i)));

                final ColorConverter.Lab lab = batchSet.get(batchSet.keyAt(i)).toLab(ColorConverter.Illuminate.D50);
                JsonObject l = new JsonObject();
                l.addProperty("d50L", lab.getL());
                l.addProperty("d50a", lab.getA());
                l.addProperty("d50b", lab.getB());

                j.add("device_lab", l);
                this.unifiedColors.add(j);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

        // Marks the new reading as not yet synced.
        this.setSynced(false);

    }

    /**
     * Every field is taken from the JSON, so the rules in fromJSON apply here too.
     */
    public ChromaReading(JsonObject jsonObject) {
        this.fromJSON(jsonObject);
    }

    public ChromaReading() {}

    /**
     * The second argument is stored as the batch, not as a separate device field.
     */
    public void setUnadjustedSON(JsonObject unadjustedSON, String device_id) {
        this.d50LabJSON = unadjustedSON;
        this.batch = device_id;
    }

    public void setAdjustedJSON(JsonObject adjustedJSON) {
        this.adjustedD50JSON = adjustedJSON;
    }

    public void setBatch(String batch) {
        this.batch = batch;
    }

    public void setSerial(String serial) {
        this.serial  = serial;
    }

    public void setLocallyCreatedAt(Date date) {
        this.locallyCreatedAt = date;
    }

    public void setLocallyUpdatedAt(Date date) {
        this.locallyUpdateAt = date;
    }

    public void setOwnerEmail(String ownerEmail) {
        this.ownerEmail = ownerEmail;
    }

    public String getOwnerEmail() {
        return this.ownerEmail;
    }

    public boolean isSynced() { return this.isSynced; }
    public boolean isDeleted() { return this.isDeleted; }
    @Override
    public String getBatch() {
        return batch;
    }
    public String getSerial() { return this.serial; }
    public Date getLocallyCreatedAt() {
        // A missing date is stamped with the current time and kept, so later calls, and toGSON
        // through this getter, return the same value.
        if (locallyCreatedAt == null) {
            locallyCreatedAt = new Date();
        }
        return locallyCreatedAt;
    }
    public Date getLocallyUpdatedAt() {
        if (locallyUpdateAt == null) {
            locallyUpdateAt = new Date();
        }
        return locallyUpdateAt;
    }

    public String getId() {
        return Id;
    }

    @Override
    public boolean equals(Object obj) {
        return (obj instanceof ChromaReading && ((ChromaReading)obj).Id.equals(this.Id));
    }

    @Override
    public int hashCode() {
        // Matches equals, which also compares only Id.
        return this.Id.hashCode() * 43;
    }

    @Override
    public JSONObject toJSONObject() {

        JSONObject jsonObject = null;

        try {
            jsonObject = new JSONObject();
            jsonObject.put("unadjusted_d50L", d50LabJSON.get("d50L").getAsDouble());
            jsonObject.put("unadjusted_d50a", d50LabJSON.get("d50a").getAsDouble());
            jsonObject.put("unadjusted_d50b", d50LabJSON.get("d50b").getAsDouble());
            jsonObject.put("adjusted_d50L", adjustedD50JSON.get("d50L").getAsDouble());
            jsonObject.put("adjusted_d50a", adjustedD50JSON.get("d50a").getAsDouble());
            jsonObject.put("adjusted_d50b", adjustedD50JSON.get("d50b").getAsDouble());
            jsonObject.put("serial", this.serial);
            jsonObject.put("batch", this.batch);
            // The Date object itself is passed here, whereas toLoggableBundle and toGSON write a
            // formatted string.
            jsonObject.put("created_at", this.locallyCreatedAt);
            jsonObject.put("hex", this.toHexCode());
            jsonObject.put("rdHex", this.toVariableHexCode());

            if (this.unifiedColors != null) {
                // The Gson array is changed into an org.json array by printing it and parsing the
                // text again.
                jsonObject.put("unified_batch_labs", new JSONArray(this.unifiedColors.toString()));
            }

            jsonObject.put("uuid", this.Id);

            if (this.locationNODE != null) {
                if (this.locationNODE.has("lat")) {
                    jsonObject.put("lat", this.locationNODE.get("lat").getAsDouble());
                }

                if (this.locationNODE.has("long")) {
                    jsonObject.put("long", this.locationNODE.get("long").getAsDouble());
                }

                if (this.locationNODE.has("alt")) {
                    jsonObject.put("alt", this.locationNODE.get("alt").getAsDouble());
                }
            }



        } catch (JSONException e) {
            e.printStackTrace();
            jsonObject = null;
        }

        return jsonObject;
    }

    @Override
    public Bundle toLoggableBundle() {
        Bundle bundle = new Bundle();
        bundle.putDouble("unadjusted_d50L", d50LabJSON.get("d50L").getAsDouble());
        bundle.putDouble("unadjusted_d50a", d50LabJSON.get("d50a").getAsDouble());
        bundle.putDouble("unadjusted_d50b", d50LabJSON.get("d50b").getAsDouble());
        bundle.putDouble("adjusted_d50L", adjustedD50JSON.get("d50L").getAsDouble());
        bundle.putDouble("adjusted_d50a", adjustedD50JSON.get("d50a").getAsDouble());
        bundle.putDouble("adjusted_d50b", adjustedD50JSON.get("d50b").getAsDouble());
        bundle.putString("serial", this.serial);
        bundle.putString("batch", this.batch);
        bundle.putString("created_at", JsonConverter.formatDate(this.locallyCreatedAt));
        bundle.putString("hex", this.toHexCode());
        bundle.putString("rdHex", this.toVariableHexCode());
        bundle.putString("uuid", this.Id);

        if (this.locationNODE != null) {
            if (this.locationNODE.has("lat")) {
                bundle.putDouble("lat", this.locationNODE.get("lat").getAsDouble());
            }

            if (this.locationNODE.has("long")) {
                bundle.putDouble("long", this.locationNODE.get("long").getAsDouble());
            }

            if (this.locationNODE.has("alt")) {
                bundle.putDouble("alt", this.locationNODE.get("alt").getAsDouble());
            }
        }

        return bundle;

    }

    @Override
    public JsonElement toGSON() {

        final JsonObject jsonObject = new JsonObject();

        jsonObject.addProperty("isDeleted", isDeleted);
        jsonObject.addProperty("_id", Id);
        jsonObject.add("adjLab", this.adjustedD50JSON);
        jsonObject.add("lab", this.d50LabJSON);
        jsonObject.add("senseValues", this.senseValuesJSON);
        jsonObject.addProperty("serial", this.serial);
        jsonObject.addProperty("batch", this.batch);
        jsonObject.add("location", this.locationNODE);
        jsonObject.addProperty("locallyCreatedAt", JsonConverter.formatDate(getLocallyCreatedAt()));
        jsonObject.addProperty("locallyUpdatedAt", JsonConverter.formatDate(getLocallyUpdatedAt()));
        jsonObject.add("unifiedBatchLabs", this.unifiedColors);

        return jsonObject;
    }

    @Override
    public void fromJSON(JsonElement jsonElement) {
        // "serial" and "batch" are required, since get on a missing key returns null and
        // getAsString then throws. The Lab nodes may be missing and are then stored as null; the
        // sense, location and unified colour entries may also be JSON null, as toGSON writes them unset.
        JsonObject json = jsonElement.getAsJsonObject();

        // When "isDeleted" or "_id" is absent, the current value is kept, not reset.
        if (json.has("isDeleted")) {
            this.isDeleted = json.get("isDeleted").getAsBoolean();
        }

        if (json.has("_id")) {
            this.Id = json.get("_id").getAsString();
        }

        // A value that is not an array, JSON null included, leaves the current unified colours
        // unchanged.
        if (json.has("unifiedBatchLabs") && json.get("unifiedBatchLabs").isJsonArray()) {
            this.unifiedColors = json.getAsJsonArray("unifiedBatchLabs");
        }

        this.adjustedD50JSON = json.getAsJsonObject("adjLab");
        this.d50LabJSON = json.getAsJsonObject("lab");
        // The instanceof test sends both a missing key and JSON null to null.
        this.senseValuesJSON = json.get("senseValues") instanceof JsonObject ? json.getAsJsonObject("senseValues") : null;
        this.serial = json.get("serial").getAsString();
        this.batch = json.get("batch").getAsString();
        this.locationNODE = json.get("location") instanceof JsonObject ? json.getAsJsonObject("location") : null;

        if (json.has("locallyCreatedAt")) {
            if (json.get("locallyCreatedAt") instanceof JsonNull) {
                // A JSON null leaves the date unset.

            } else {
                // Dates come back through the same JsonConverter date format that toGSON writes.
                this.locallyCreatedAt = JsonConverter.parseDate(
                        json.get("locallyCreatedAt").getAsString());
            }
        }

        if (json.has("locallyUpdatedAt")) {
            if (json.get("locallyUpdatedAt") instanceof JsonNull) {
                // A JSON null leaves the date unset.

            } else {
                this.locallyUpdateAt = JsonConverter.parseDate(
                        json.get("locallyUpdatedAt").getAsString());
            }
        }

    }


    /**
     * Saves the reading to the database before returning it, so callers get a stored record.
     */
    public static ChromaReading create(VTRGBCReading reading) {
        ChromaReading chromaReading = new ChromaReading(reading, reading.getChromaModuleInfo());
        chromaReading.save();
        return chromaReading;
    }

    /**
     * Runs in the background and passes the owner's readings to the callback, newest first by
     * creation time.
     */
    public static void all(String userEmail, QueryTransaction.QueryResultListCallback<ChromaReading> callback) {
        new Select()
                .from(ChromaReading.class)
                .where(ChromaReading_Table.ownerEmail.eq(userEmail))
                .orderBy(ChromaReading_Table.locallyCreatedAt, false)
                .async()
                .queryListResultCallback(callback)
                .execute();
    }

    public static void enforceUpgradeCompleted() {
        // A limit of 0 returns no rows, but the cursor still reports the table's column names.
        Cursor cursor = new Select()
                .from(ChromaReading.class)
                .limit(0)
                .query();

        if (cursor != null) {

            // Names are matched to the existing columns without regard to case.
            String[] requiredCols = {"senseValuesJson", "locationNODE"};

            for (final String colName : requiredCols) {
                boolean hasCol = false;
                for (String col : cursor.getColumnNames()) {
                    if (col.equalsIgnoreCase(colName)) {
                        hasCol = true;
                        break;
                    }
                }

                if (!hasCol) {
                    // Each missing column is added as TEXT; a failed ALTER is printed and the loop
                    // goes on to the next name.
                    try {
                        FlowManager.getDatabase(AppDatabase.class)
                                   .getWritableDatabase().execSQL("ALTER TABLE chroma_readings ADD COLUMN " + colName + " TEXT");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }

            // Closed only after every required name has been checked against the column list.
            cursor.close();
        }
    }
}
