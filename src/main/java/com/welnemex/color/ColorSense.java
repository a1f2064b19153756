/*
 * Wraps one raw red, green, blue and clear sensor sample and turns it into a calibrated reading. A
 * sample comes either from the public constructor or from a Parcel, and moves between Android
 * components through writeToParcel and CREATOR. toRGBC with a key and serial number first makes
 * sure the module record and its batch's alignment data are in the local Datastore, downloading
 * them when absent. It then passes the record to the other toRGBC, which picks the reading type
 * from the module's model string.
 */
package com.welnemex.color;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.gson.JsonObject;
import com.squareup.okhttp.OkHttpClient;
import com.welnemex.application.chroma.util.ServerSetting;
import com.welnemex.chroma.Datastore;
import com.welnemex.color.model.ChromaMinerService;
import com.welnemex.color.model.ChromaModuleInfo;
import com.welnemex.color.model.InternalChromaDeviceMessage;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;

public class ColorSense implements android.os.Parcelable {
    /**
     * Kept as Number so callers can pass any boxed type; after unparcelling, all four are Double.
     */
    private final Number senseRed;
    private final Number senseGreen;
    private final Number senseBlue;
    private final Number senseClear;
    public final String name;
    /**
     * Only assigned when unparcelling; writeToParcel writes it back out, so it survives repeated
     * parcel round trips.
     */
    private Bundle mUserDefinedBundle;
    public final static Parcelable.Creator<ColorSense> CREATOR = new Parcelable.Creator<ColorSense>() {
        public ColorSense createFromParcel(Parcel in) {
            return new ColorSense(in);
        }

        public ColorSense[] newArray(int size) {
            return new ColorSense[size];
        }
    };

    /**
     * Argument order is clear, red, green, blue, unlike toRGBCArray, which puts clear last.
     */
    public ColorSense(Number senseClear, Number senseR, Number senseG, Number senseB, String name ) {
        senseRed = senseR;
        senseGreen = senseG;
        senseBlue = senseB;
        this.senseClear = senseClear;
        this.name = name;
    }

    /**
     * Reads in the exact order writeToParcel writes: the four-entry array from toRGBCArray (red,
     * green, blue, clear), then the name, then the bundle; changing one side alone breaks
     * unparcelling.
     */
    private ColorSense(Parcel in) {
        double[] rgbc = new double[4];
        in.readDoubleArray(rgbc);
        senseRed = rgbc[0];
        senseGreen = rgbc[1];
        senseBlue = rgbc[2];
        senseClear = rgbc[3];
        name = in.readString();
        mUserDefinedBundle = in.readBundle();
    }

    /**
     * get blue sense value
     *
     *
     */
    public final Number getSenseBlue() { return senseBlue; }

    /**
     * get green sense value
     *
     *
     */
    public final Number getSenseGreen() { return senseGreen; }

    /**
     * get red sense value
     *
     */
    public final Number getSenseRed() {
        return senseRed;
    }

    public final Number getSenseClear() { return senseClear; }

    /**
     * Compares the four components through Number.equals, so both value and boxed type must match:
     * Integer 5 and Double 5.0 differ. The name and bundle play no part.
     */
    public boolean equals(Object obj) {
        boolean isEqual = false;
        if ((obj instanceof ColorSense)) {
            ColorSense sense = (ColorSense) obj;
            isEqual = sense.getSenseBlue().equals(senseBlue) && sense.getSenseGreen().equals(getSenseGreen()) && sense.getSenseRed().equals(getSenseRed())
                && getSenseClear().equals(sense.getSenseClear());
        }
        return isEqual;
    }

    @Override
    public int hashCode() {
        // Sums 44 times each component's hash, so equal components give equal hashes, as equals
        // needs; for Integer components 1, 2, 3 and 4 this is 44*10 = 440.
        final int multiplier = 44;
        int hash = multiplier * senseBlue.hashCode();
        hash += multiplier * senseGreen.hashCode();
        hash += multiplier * senseRed.hashCode();
        hash += multiplier * senseClear.hashCode();
        return hash;
    }

    public String toString() {
        return name + "( " + senseClear + " , " + senseRed + " , " + senseGreen + " , " + senseBlue + " ) ";
    }

    public double[] toRGBArray() {
        return new double[]{ getSenseRed().doubleValue() , getSenseGreen().doubleValue() , getSenseBlue().doubleValue() };
    }

    public double[] toRGBCArray() {
        return new double[]{ getSenseRed().doubleValue() , getSenseGreen().doubleValue() , getSenseBlue().doubleValue() , getSenseClear().doubleValue() };
    }

    /**
     * Uses locally stored module info when present with its batch's alignment data. Otherwise it
     * downloads the device record and stores it, then downloads and stores the alignment data for
     * its batch. All of these are
     * synchronous calls on the calling thread, and any RetrofitError returns null.
     */
    public VTRGBCReading toRGBC(String apiAccessKey, String serialNumber, ColorConverter.Observer observer) {
        VTRGBCReading reading = null;
        ChromaModuleInfo info = Datastore.select(serialNumber);
        // A stored record alone is not enough: if an earlier call stored the record but failed on
        // the alignment download, hasAdjustmentAnn is false and both are fetched again.
        if (info == null || !Datastore.hasAdjustmentAnn(info.getBatch())) {
            //not in the local datastore, or stored without its adjustment data: download both
            try {
                // The 60 second timeouts apply only to the device adapter; the alignment adapter
                // below sets no client or converter, so it uses Retrofit's defaults.
                OkHttpClient client = new OkHttpClient();
                final long timeout = 60L;
                client.setReadTimeout(timeout, TimeUnit.SECONDS);
                client.setWriteTimeout(timeout, TimeUnit.SECONDS);
                client.setConnectTimeout(timeout, TimeUnit.SECONDS);
                RestAdapter.Builder builder = new RestAdapter.Builder()
                        .setEndpoint(ServerSetting.url("https://data.sample-service.example/b2"))
                        .setClient(new OkClient(client))
                        .setLogLevel(RestAdapter.LogLevel.NONE)
                        .setConverter(new ChromaMinerService.CustomProtoConverter());

                ChromaMinerService service = builder.build().create(ChromaMinerService.class);
                //download cloud data
                InternalChromaDeviceMessage.ChromaDevice chromaFeed = service.downloadChromaDevice(apiAccessKey, serialNumber);
                //create chroma module info
                info = Datastore.createOrUpdate(chromaFeed);
                //download annData and store it
                RestAdapter.Builder adjustmentBuilder = new RestAdapter.Builder()
                        .setEndpoint(ServerSetting.url("https://data.sample-service.example/s3/bucket.example/muse_alignment_ann/"));
                ChromaMinerService annService = adjustmentBuilder.build().create(ChromaMinerService.class);
                // The batch comes from the record just stored, so the device download must succeed
                // before this request is made.
                JsonObject annAdjustment = annService.fetchAlignmentData(info.getBatch());
                Datastore.storeAdjustmentAnn( info.getBatch() , annAdjustment.toString() );
            } catch (RetrofitError e) {
                // Only RetrofitError is caught; other exceptions reach the caller. A record stored
                // before the failure stays in the Datastore.
                return reading;
            }
        }
        // Both paths reach here with info holding a stored record whose batch has alignment data.
        reading = this.toRGBC(info, observer);
        return reading;
    }

    public VTRGBCReading toRGBC(ChromaModuleInfo info, ColorConverter.Observer observer) {
        VTRGBCReading reading = null;
        try {
            // The model string picks the reading type: 1.1, 2.0 and 2.1 take no observer, 3.0 and
            // 3.01.00 share Chroma30Reading, and 4.0 builds Radius. Model 1.0 and any unlisted
            // model leave reading null.
            switch (info.getModel()) {
                case ("1.0") : {
                    break;
                }
                case ("1.1") : {
                    reading = new ChromaReading.Chroma11Reading(new Date(), this, info);
                    break;
                }
                case ("2.0") : {
                    reading = new ChromaReading.Chroma20Reading(new Date(), this, info);
                    break;
                }
                case ("2.1") : {
                    reading = new ChromaReading.Chroma21Reading(new Date(), this, info);
                    break;
                }
                case ("3.0") : {
                    reading = new ChromaReading.Chroma30Reading(new Date(), this, observer, info);
                    break;
                }
                case ("3.01.00") : {
                    reading = new ChromaReading.Chroma30Reading(new Date(), this, observer, info);
                    break;
                }
                case ("4.0") : {
                    reading = new ChromaReading.Radius(new Date(), this, observer, info);
                    break;
                }
                default: {
                    System.out.print("Cannot create Color Reading");
                    break;
                }
            }
        } catch (Exception ex) {
            // Any exception while building a reading is logged with the module's serial, model and
            // batch, and null is returned.
            Log.e("Node.Framework" , "Cannot Perform Chroma Math for chroma. Details: " + info.getSerialNumber() + ", " + info.getModel() + " , " + info.getBatch());
        }

        return reading;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the clear value last; the Parcel constructor depends on this order.
        dest.writeDoubleArray(this.toRGBCArray());
        dest.writeString(name);
        dest.writeBundle(mUserDefinedBundle);
    }
}
