/*
 * Pairs a reference reading with a sample reading and measures how far apart their colors are. The
 * CIE2000 difference is cached in dE2000 and cleared whenever either reading is replaced, while
 * getColorDifference can compute CMC 2:1 or CIE76 on demand instead. getDifferenceDescription
 * turns a difference into a message from the app's strings. save gives the inspection an Id on its
 * first call, adds it to the AppDatabase cache and posts an InspectionChangedEvent; delete flags
 * it, removes it from the cache and posts the same event. toCSV writes one row of Lab and RGB
 * values under several illuminant and observer settings, and toGSON and fromJSON move the state to
 * and from JSON.
 */
package com.welnemex.application.chroma.datamodel.v2;

import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.welnemex.application.chroma.ChromaApplication;
import com.welnemex.application.chroma.Jsonable;
import com.welnemex.application.chroma.R;
import com.welnemex.application.chroma.datamodel.ChromaReading;
import com.welnemex.application.chroma.datamodel.events.InspectionChangedEvent;
import com.welnemex.application.chroma.datamodel.v2.converters.JsonConverter;
import com.welnemex.color.ColorConverter;
import com.welnemex.color.ColorSense;
import com.welnemex.color.VTRGBCReading;
import com.welnemex.color.comparison.CIE1976;
import com.welnemex.color.comparison.CIE2000;
import com.welnemex.color.comparison.CMC;

import java.text.DateFormat;
import java.util.Date;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;

/**
 * A class to encapsulate a reading with its reference
 */


public class Inspection implements Jsonable {
    private ChromaReading reference;
    private ChromaReading sample;
    /**
     * Empty until the first save. An empty Id marks the inspection as unsaved for save, canSave
     * and toGSON.
     */
    String Id;

    private boolean synced;
    private boolean deleted;
    /**
     * -1 means the value has not been computed yet. getdE2000 fills it once both readings are
     * present, and fromJSON may restore a stored value that is then used as it is.
     */
    private double dE2000 = -1;
    private Date locallyUpdatedAt;
    private Date locallyCreatedAt;

    public Inspection() {
        // Both timestamps share one Date instance at construction.
        locallyCreatedAt = locallyUpdatedAt = new Date();
    }

    public void setSynced(boolean synced) {
        this.synced = synced;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public void setdE2000(double dE2000) {
        this.dE2000 = dE2000;
    }

    public void setSample(ChromaReading sample) {
        this.sample = sample;
        // Resetting the cache makes the next getdE2000 call recompute against the new reading.
        this.dE2000 = -1;
    }

    public void setReference(ChromaReading reference) {
        this.reference = reference;
        this.dE2000 = -1;
    }

    public boolean isSynced() {
        return synced;
    }

    public boolean isDeleted() {
        return deleted;
    }

    /**
     * deltaEType is a view id. Only the CMC 2:1 and CIE76 buttons choose another formula; any
     * other id returns the CIE2000 value, which is -1 when the inspection lacks a reading.
     */
    public double getColorDifference(int deltaEType) {
        // Calling the getter here also fills the CIE2000 cache, even when a case below replaces
        // the result.
        double colorDifference = getdE2000();
        switch (deltaEType) {
            case R.id.btnCMC2_1: {
                CMC de = new CMC(2.0, 1.0);
                colorDifference = de.compare(getReferenceLAB(), getSampleLAB());
                break;
            }
            case R.id.btnCie76:
                CIE1976 de = new CIE1976();
                colorDifference = de.compare(getReferenceLAB(), getSampleLAB());
                break;
        }
        return colorDifference;
    }

    /**
     * Computed once, only when both readings exist. setSample and setReference clear the cached
     * value.
     */
    public double getdE2000() {
        // Without both readings the stored value comes back untouched, which is -1 for a fresh
        // inspection.
        if (canInspect()) {
            if (dE2000 == -1) {
                CIE2000 ciede2000 = new CIE2000();
                double deltaE = ciede2000.compare(getReferenceLAB(), getSampleLAB());

                setdE2000(deltaE);
            }
        }
        return dE2000;
    }

    public ChromaReading getReference() {
        return reference;
    }

    public ChromaReading getSample() {
        return sample;
    }

    public Inspection copy() {
        // The copy gets new timestamps, no Id and a -1 difference, so it counts as unsaved and
        // save would give it its own Id. The readings are shared by reference, not cloned.
        Inspection copy = new Inspection();
        copy.reference = this.reference;
        copy.sample = this.sample;
        return copy;
    }


    public void delete() {
        setDeleted(true);
        // Id is left as it is, so a later save call will not add a deleted inspection back to the
        // cache.
        AppDatabase.getInstance().getCache().remove(this);
        EventBus.getDefault().post(new InspectionChangedEvent(this));
    }

    public void save() {

        // Only the first call does anything. Later calls, even after edits, neither add the
        // inspection to the cache again nor post another event.
        if (TextUtils.isEmpty(this.Id)) {
            this.Id = UUID.randomUUID().toString();
            AppDatabase.getInstance().getCache().add(this);
            EventBus.getDefault().post(new InspectionChangedEvent(this));
        }
    }

    public String getDifferenceDescription(double deltaE){

        // Each band includes its upper bound. 0.5 gives the no-difference message and 0.51 the
        // next one; 3.2 falls in (2, 4]; anything over 5, such as 7, gives the different-colors
        // message. The -1 of an incomplete inspection lands in the first band.
        String difference = "";
        if (deltaE <= 0.5) {
            difference = ChromaApplication.ApplicationContext.getString(R.string.no_color_difference_message);
        } else if (deltaE > .5 && deltaE <= 1) {
            difference = ChromaApplication.ApplicationContext.getString(R.string.percievable_by_super_humans_message);
        } else if (deltaE > 1 && deltaE <= 2) {
            difference = ChromaApplication.ApplicationContext.getString(R.string.minimal_color_difference_message);
        } else if (deltaE > 2 && deltaE <= 4) {
            difference =ChromaApplication.ApplicationContext.getString(R.string.percievable_color_difference_message);
        } else if (deltaE > 4 && deltaE <= 5) {
            difference = ChromaApplication.ApplicationContext.getString(R.string.color_difference_message);
        } else {
            difference = ChromaApplication.ApplicationContext.getString(R.string.different_colors_message);
        }

        return difference;
    }

    public boolean canInspect() {
        return reference != null && sample != null;
    }

    public ColorConverter.Lab getSampleLAB() {
        // Returns null when the reading is missing; getColorDifference passes these values
        // straight to the comparison formulas.
        return sample != null ? sample.toLab() : null;
    }

    public ColorConverter.Lab getReferenceLAB() {
        return reference != null ? reference.toLab() : null;
    }

    public boolean canSave() {
        // True only for an unsaved inspection that has both readings, which is the case where save
        // would store it.
        return TextUtils.isEmpty(Id) && canInspect();
    }

    public Date getLocallyCreatedAt() {
        return locallyCreatedAt;
    }

    /**
     * Both readings must be set, because several lines dereference them directly. For each reading
     * the columns are its default Lab, ten-degree D50 Lab, two-degree D65 Lab, ten-degree D65 Lab,
     * hex, red, green and blue. The row ends with the dE2000 field and appendString; the field is
     * read rather than getdE2000, so a difference that was never computed is written as -1.
     */
    public String toCSV(String appendString) {
        ColorConverter.Illuminate illumD65 = ColorConverter.Illuminate.D65;
        ColorConverter.Illuminate illumD50 = ColorConverter.Illuminate.D50;
        ColorConverter.Observer two = ColorConverter.Observer.TWO_DEGREE;
        ColorConverter.Observer ten = ColorConverter.Observer.TEN_DEGREE;

        ColorConverter.Lab referenceLab10D_D65 = toLab(reference, illumD65, ten);
        ColorConverter.Lab referenceLab10D_D50 = toLab(reference, illumD50, ten);
        ColorConverter.Lab referenceLab2D_D65 =toLab(reference, illumD65, two);

        ColorConverter.Lab sampleLab10D_D65 = toLab(sample, illumD65, ten);
        ColorConverter.Lab sampleLab2D_D65 = toLab(sample, illumD65, two);
        ColorConverter.Lab sampleLab10D_D50 = toLab(sample, illumD50, ten);


        StringBuilder sb = new StringBuilder();

        String createdOn = DateFormat.getDateTimeInstance().format(locallyCreatedAt);
        // Commas in the localized date become spaces so that the date stays in one column.
        sb.append(createdOn.replace(',',' '));
        sb.append(",");
        sb.append(reference.getSerial()).append(",");
        sb.append(sample.getSerial()).append(",");
        appendLab(sb, reference.toLab());

        // A missing ten-degree Lab still writes three empty columns, which keeps every later
        // column in place.
        if (referenceLab10D_D50 == null)
            sb.append(",,,");
        else
            appendLab(sb, referenceLab10D_D50);


        // 2 degree D65 lab
        appendLab(sb, referenceLab2D_D65);

        // 10 degree D65 lab
        if (referenceLab10D_D65 == null)
            sb.append(",,,");
        else
            appendLab(sb, referenceLab10D_D65);


        // hex
        sb.append(reference.toRGB().toHexString()).append(",");
        sb.append(reference.toRGB().getRed()).append(",");
        sb.append(reference.toRGB().getGreen()).append(",");
        sb.append(reference.toRGB().getBlue()).append(",");

        appendLab(sb, sample.toLab());

        if (sampleLab10D_D50 == null)
            sb.append(",,,");
        else
            appendLab(sb, sampleLab10D_D50);

        // 2 degree D65 lab
        appendLab(sb,sampleLab2D_D65);

        // 10 degree D65 lab
        if (sampleLab10D_D65 == null)
            sb.append(",,,");
        else
            appendLab(sb, sampleLab10D_D65);

        // hex
        sb.append(sample.toRGB().toHexString()).append(",");
        sb.append(sample.toRGB().getRed()).append(",");
        sb.append(sample.toRGB().getGreen()).append(",");
        sb.append(sample.toRGB().getBlue()).append(",");

        sb.append(dE2000).append(appendString);
        return sb.toString();
    }

    private void appendLab(StringBuilder sb, ColorConverter.Lab lab) {
        // Every value, the last one included, is followed by a comma, so callers can append the
        // next column directly.
        sb.append(lab.getL()).append(",").append(lab.getA()).append(",").append(lab.getB()).append(",");
    }


    /**
     * With the two-degree observer, the reading's own Lab is converted to the given illuminant.
     * With any other observer, the path is ColorSense data, then an RGBC reading for that
     * observer, then XYZ under the illuminant, then Lab; the result is null if either intermediate
     * step yields null. The reading itself must not be null.
     */
    private ColorConverter.Lab toLab(ChromaReading reading, ColorConverter.Illuminate illuminate, ColorConverter.Observer observer) {



        ColorConverter.Lab lab=null;
        if (observer == ColorConverter.Observer.TWO_DEGREE){
            lab = reading.toLab().toLab(illuminate);
        } else  {

            ColorSense colorSense = reading.toColorSense();

            if (colorSense != null) {
                VTRGBCReading vtrgbcReading = colorSense.toRGBC("e-FfXqBmpfpTlFUfMHiBqQ",reading.getSerial(),observer);
                if (vtrgbcReading != null) {
                    ColorConverter.XYZ xyz = vtrgbcReading.getXYZ(illuminate);
                    lab = xyz.toLab();
                }
            }
        }
        return lab;
    }

    @Override
    public JsonElement toGSON() {
        JsonObject gson = new JsonObject();

        // An unsaved inspection is written without _id, and fromJSON then leaves the Id unset.
        if (!TextUtils.isEmpty(Id))
            gson.addProperty("_id", Id);

        gson.addProperty("isSynced", synced);
        gson.addProperty("isDeleted", deleted);
        gson.addProperty("locallyCreatedAt", JsonConverter.formatDate(locallyCreatedAt));
        gson.addProperty("locallyUpdatedAt", JsonConverter.formatDate(locallyUpdatedAt));
        gson.addProperty("de2000", dE2000);

        if (sample != null)
            gson.add("sample",sample.toGSON());

        if (reference != null)
            gson.add("reference", reference.toGSON());

        return gson;
    }

    @Override
    public void fromJSON(JsonElement json) {
        JsonObject inspection = json.getAsJsonObject();
        // locallyCreatedAt, locallyUpdatedAt, de2000 and isDeleted must be present, otherwise get
        // returns null and the chained call throws. _id, sample, reference and isSynced are
        // optional and keep their current values when absent.
        this.locallyCreatedAt = JsonConverter.parseDate(inspection.get("locallyCreatedAt").getAsString());
        this.locallyUpdatedAt = JsonConverter.parseDate(inspection.get("locallyUpdatedAt").getAsString());
        // The stored difference becomes the cache, so getdE2000 returns it without recomputing
        // unless it is -1.
        this.dE2000 = inspection.get("de2000").getAsDouble();
        this.deleted = inspection.get("isDeleted").getAsBoolean();

        if (inspection.has("_id"))
            this.Id = inspection.get("_id").getAsString();

        if (inspection.has("sample"))
            this.sample = new ChromaReading(inspection.getAsJsonObject("sample"));


        if (inspection.has("reference"))
            this.reference = new ChromaReading(inspection.get("reference").getAsJsonObject());

        if (inspection.has("isSynced"))
            synced = inspection.get("isSynced").getAsBoolean();

    }
}
