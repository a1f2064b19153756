/*
 * A palette entry persisted through DBFlow's BaseModel, whose colour comes from a product, a
 * stored D50 Lab node or a chroma reading, checked in that order, or which instead carries an
 * image. New items come from the Palette constructor, which gives them a fresh UUID, the current
 * account's email, timestamps and the palette's next display order; most factory methods then save
 * asynchronously. Every save posts a PaletteItemChangedEvent. toGSON and fromJSON move the item to
 * and from a JSON record. Images start as a local file name and are replaced by a server URL by an
 * upload that runs on its own HandlerThread and saves the item when it finishes.
 */
package com.welnemex.application.chroma.datamodel.v2;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.raizlabs.android.dbflow.structure.BaseModel;
import com.welnemex.accounts.AccountsPreferenceManager;
import com.welnemex.application.chroma.Jsonable;
import com.welnemex.application.chroma.datamodel.ChromaReading;
import com.welnemex.application.chroma.datamodel.Loggable;
import com.welnemex.application.chroma.datamodel.events.PaletteItemChangedEvent;
import com.welnemex.application.chroma.datamodel.local.LocalProductDetail;
import com.welnemex.application.chroma.datamodel.preference.GeneralAppPreferences;
import com.welnemex.application.chroma.datamodel.v2.converters.JsonConverter;
import com.welnemex.application.chroma.util.AppUtils;
import com.welnemex.application.chroma.util.ServerSetting;
import com.welnemex.color.ColorConverter;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

/**
 * Identity rests on Id alone: equals and hashCode ignore every other field, so two items with the
 * same Id but different colours count as equal in sets and maps.
 */
public class PaletteItem extends BaseModel implements Jsonable, Loggable, Colorable {
    /**
     * Either a random UUID set in the palette constructor or the "_id" read by fromJSON; equals
     * and hashCode dereference it, so it must be set before either is called.
     */
    private String Id;
    /**
     * Position within the palette; a double, seeded for new items from Palette.nextDisplayOrder.
     */
    private double displayOrder;
    String notes;
    Date locallyCreatedAt;
    Date locallyUpdatedAt;
    boolean isDeleted;
    boolean isSynced;

    ChromaReading chromaReadingJSON;
    RemoteProductDetail productJSON;
    String paletteID;
    /**
     * Holds the keys d50L, d50a and d50b, read by toLab and toColor as Lab under illuminant D50
     * with the 2° observer.
     */
    JsonObject webColorNODE;
    /**
     * Holds "localFileName" while the image is only on the device, and "url" once uploadFile has
     * succeeded.
     */
    JsonObject imageJSON;

    /**
     * Set only by the palette constructor; toGSON does not write it and fromJSON does not read it.
     */
    String ownerEmail;

    public PaletteItem() {
    }

    public double getDisplayOrder() {
        return displayOrder;
    }

    /**
     * Fields that fromJSON does not read, such as ownerEmail and isSynced, keep their Java
     * defaults.
     */
    PaletteItem(JsonObject jsonObject) {
        fromJSON(jsonObject);
    }

    public PaletteItem(Palette palette) {
        this.isSynced = false;
        this.isDeleted = false;
        this.ownerEmail = AccountsPreferenceManager.getInstance().getCurrentUserEmail();
        // The chained assignment makes both fields refer to the same Date object.
        locallyUpdatedAt = locallyCreatedAt = new Date();
        this.paletteID = palette.getId();
        this.displayOrder = Palette.nextDisplayOrder(paletteID);
        this.Id = UUID.randomUUID().toString();
    }

    public void setChromaReading(ChromaReading chromaReading) {
        this.chromaReadingJSON = chromaReading;
    }

    public JsonObject getImage() {
        return imageJSON;
    }

    /**
     * Returns null when there is no image or the image has no "url" key yet, as for an item that
     * has not been uploaded.
     */
    public String getUrl() {
        if (hasImage() && imageJSON.has("url")) {
            return imageJSON.get("url").getAsString();
        }
        return null;
    }

    public ChromaReading getChromaReading() {
        return chromaReadingJSON;
    }

    public String getId() {
        return Id;
    }

    public boolean isSynced() {
        return isSynced;
    }

    public String getNotes() {
        return notes;
    }

    public JsonObject getWebColorNODE() {
        return webColorNODE;
    }


    public boolean hasImage() {
        return imageJSON != null;
    }

    public boolean hasProduct() {
        return productJSON != null;
    }

    /**
     * When the field is null, as after fromJSON with no date, the first call stores the current
     * time; the value reaches the database only on the next save.
     */
    public Date getLocallyCreatedAt() {
        if (locallyCreatedAt == null) {
            locallyCreatedAt = new Date();
        }
        return locallyCreatedAt;
    }

    public Date getLocallyUpdatedAt() {
        if (locallyUpdatedAt == null) {
            locallyUpdatedAt = new Date();
        }
        return locallyUpdatedAt;
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    public ProductDetail getProduct() {
        return productJSON;
    }

    public boolean hasWebColor() {
        return webColorNODE != null;
    }

    public boolean hasChromaReading() {
        return chromaReadingJSON != null;
    }

    /**
     * toHexString of an opaque ARGB int gives eight digits, and substring(2) drops the alpha pair:
     * 0xFF3366CC gives "ff3366cc", then "3366cc", then "#3366CC". With no colour source, toColor
     * returns -1, which is 0xFFFFFFFF and so gives "#FFFFFF".
     */
    @Override
    public String toHexCode() {
        return String.format(Locale.getDefault(), "#%s", Integer.toHexString(this.toColor()).substring(2)).toUpperCase();
    }

    @Override
    public String toVariableHexCode() {
        int variableColor = AppUtils.toVariableRGB(this.toColor());
        // Zero-padded, so leading zero digits of the converted value appear.
        return String.format(Locale.getDefault(), "#%06X", variableColor);
    }

    /**
     * A product wins over the web colour, which wins over the chroma reading; returns null when
     * none is set, for example for an image-only item.
     */
    @Override
    public ColorConverter.Lab toLab() {
        if (productJSON != null) {
            return productJSON.toLab();
        } else if (webColorNODE != null) {
            return new ColorConverter.Lab(webColorNODE.get("d50L").getAsDouble(), webColorNODE.get("d50a").getAsDouble(), webColorNODE.get("d50b").getAsDouble(), ColorConverter.Illuminate.D50, ColorConverter.Observer.TWO_DEGREE);
        } else if (this.hasChromaReading()) {
            return this.getChromaReading().toAdjustedColor();
        }
        return null;
    }

    /**
     * Same priority as toLab. The web node is converted from D50 Lab to sRGB. The fallback -1
     * reads as opaque white when used as an ARGB colour.
     */
    @Override
    public int toColor() {
        if (productJSON != null) {
            return productJSON.toColor();
        } else if (webColorNODE != null) {
            return new ColorConverter.Lab(webColorNODE.get("d50L").getAsDouble(), webColorNODE.get("d50a").getAsDouble(), webColorNODE.get("d50b").getAsDouble(), ColorConverter.Illuminate.D50, ColorConverter.Observer.TWO_DEGREE).toRGB(ColorConverter.RGBSpace.sRGB).getColor();
        } else if (this.hasChromaReading()) {
            return this.getChromaReading().toColor();
        }

        return -1;
    }

    public void setDisplayOrder(double displayOrder) {
        this.displayOrder = displayOrder;
    }

    public void setId(String id) {
        Id = id;
    }

    /**
     * None of these setters changes locallyUpdatedAt; callers that need a new update time must
     * call setLocallyUpdatedAt themselves.
     */
    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setDeleted(boolean deleted) {
        isDeleted = deleted;
    }

    public void setSynced(boolean synced) {
        isSynced = synced;
    }

    public void setPaletteID(String paletteID) {
        this.paletteID = paletteID;
    }

    /**
     * The event is posted only after the DBFlow write returns, so subscribers that reload the item
     * see the stored state.
     */
    @Override
    public void save() {
        super.save();
        EventBus.getDefault().post(new PaletteItemChangedEvent(this));
    }

    /**
     * Any object that is not a PaletteItem falls back to BaseModel's equality.
     */
    @Override
    public boolean equals(Object object) {
        if (object instanceof PaletteItem) {
            PaletteItem paletteItemDetail = (PaletteItem) object;
            return this.Id.equals(paletteItemDetail.Id);
        }
        return super.equals(object);
    }

    @Override
    public int hashCode() {
        return this.Id.hashCode();
    }

    /**
     * Retrofit interface for a multipart POST that sends the token in the CCTOKEN header and
     * returns the JSON reply.
     */
    private interface ImageUploadService {
        @Multipart
        @POST("appdata/v1/images/_upload")
        Call<JsonObject> uploadFile(@Header("CCTOKEN") String token,
                                    @Part MultipartBody.Part file);
    }

    /**
     * Blocking network call, so it must not run on Android's main thread; uploadFileAsync wraps
     * it. It acts only when the image has a local file name but no URL yet, so a call after a
     * successful upload does nothing.
     */
    void uploadFile(String token) {
        if (hasImage()) {
            String url = getUrl();
            if (TextUtils.isEmpty(url) && imageJSON.has("localFileName")) {
                File file = new File(imageJSON.get("localFileName").getAsString());
                MultipartBody.Part body = MultipartBody.Part.createFormData("uploadfile", file.getName(),
                        RequestBody.create(MediaType.parse("image/*"), file));
                // A fresh Retrofit and OkHttp client is built on every call, with 45-second read
                // and write timeouts; the base URL passes through ServerSetting.url.
                ImageUploadService service = new Retrofit.Builder()
                        .baseUrl(ServerSetting.url("https://image-upload.example/"))
                        .addConverterFactory(GsonConverterFactory.create())
                        .client(new OkHttpClient.Builder()
                                .readTimeout(45, TimeUnit.SECONDS)
                                .writeTimeout(45, TimeUnit.SECONDS)
                                .build())
                        .build()
                        .create(ImageUploadService.class);
                Call<JsonObject> call = service.uploadFile(token, body);

                try {
                    Response<JsonObject> response = call.execute();
                    if (!response.isSuccessful()) {
                        Log.e("Inspire", "upload_failed " + response.code());
                        throw new IOException("Invalid Response Code for Image Upload");
                    }
                    // On success the server's "imageURL" replaces "localFileName", which turns
                    // hasRemoteFile true and stops later uploads. On a failed status or
                    // IOException the local name stays, so a later call retries.
                    imageJSON.addProperty("url", response.body().get("imageURL").getAsString());
                    imageJSON.remove("localFileName");
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // The item is saved whether the upload worked or not.
                    this.async().save();
                }

            }
        }
    }

    /**
     * The copy gets its own Id, timestamps, owner and the target palette from the constructor,
     * then takes the source's display order in place of the newly computed one. The JSON nodes,
     * product and reading are shared by reference, so an in-place change such as uploadFile
     * editing imageJSON affects both items.
     */
    public PaletteItem copy(Palette palette) {
        PaletteItem item = new PaletteItem(palette);
        item.productJSON = this.productJSON;
        item.webColorNODE = this.webColorNODE;
        item.imageJSON = this.imageJSON;
        item.displayOrder = this.displayOrder;
        item.notes = this.notes;
        item.chromaReadingJSON = this.chromaReadingJSON;
        return item;
    }

    /**
     * The image node holds only the local file name; the URL arrives later through uploadFile.
     */
    public static PaletteItem createPaletteImage(Palette palette, String localFileName, String notes) {
        PaletteItem item = new PaletteItem(palette);
        JsonObject node = new JsonObject();
        node.addProperty("localFileName", localFileName);
        item.imageJSON = node;
        item.notes = notes;
        item.async().save();
        return item;
    }

    public static PaletteItem create(Palette palette, ChromaReading reading) {
        PaletteItem item = new PaletteItem(palette);
        item.setChromaReading(reading);
        item.async().save();
        return item;
    }

    /**
     * A ChromaReading is kept as a reading. Any other Colorable is reduced to its Lab values and
     * stored in a web colour node. Unlike the other factories, this one returns the item without
     * saving it.
     */
    public static PaletteItem create(Palette palette, Colorable colorable) {
        PaletteItem item = new PaletteItem(palette);
        JsonObject node = new JsonObject();
        if (colorable instanceof ChromaReading) {
            item.setChromaReading((ChromaReading) colorable);
        } else {
            ColorConverter.Lab lab = colorable.toLab();
            node.addProperty("d50L", lab.getL());
            node.addProperty("d50a", lab.getA());
            node.addProperty("d50b", lab.getB());
            item.webColorNODE = node;
        }
        return item;
    }


    public static PaletteItem create(Palette palette, ProductDetail detail) {
        PaletteItem item = new PaletteItem(palette);
        item.setProduct(detail);
        item.async().save();
        return item;
    }

    /**
     * A LocalProductDetail is turned into a RemoteProductDetail by a JSON round trip; if that
     * yields null, the current product is left unchanged. Any other type is cast directly and must
     * already be a RemoteProductDetail.
     */
    public void setProduct(ProductDetail productDetail) {
        if (productDetail instanceof LocalProductDetail) {
            String json = JsonConverter.serialize(productDetail, "{}");
            productDetail = JsonConverter.deserialize(json, RemoteProductDetail.class);
            if (productDetail == null) return;
        }
        this.productJSON = (RemoteProductDetail) productDetail;
    }


    public String getPaletteID() {
        return paletteID;
    }

    /**
     * Returns null rather than a partial object when a put throws JSONException.
     */
    @Override
    public JSONObject toJSONObject() {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("uuid", this.Id);
            jsonObject.put("palette_uuid", this.paletteID);
            jsonObject.put("rdHex", this.toVariableHexCode());
            jsonObject.put("hex", this.toHexCode());
        } catch (JSONException e) {
            e.printStackTrace();
            jsonObject = null;
        }
        return jsonObject;
    }

    /**
     * Carries the same four keys as toJSONObject.
     */
    @Override
    public Bundle toLoggableBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("uuid", this.Id);
        bundle.putString("palette_uuid", this.paletteID);
        bundle.putString("rdHex", this.toVariableHexCode());
        bundle.putString("hex", this.toHexCode());
        return bundle;
    }

    /**
     * Reads only one color source, in the same priority order toGSON writes them (product,
     * webColor, chromaReading, image). A record carrying several keeps only the first. The keys
     * _id, isDeleted, paletteID and displayOrder must be present, since Gson's get returns null
     * for a missing key. Notes may be missing or JSON null, as toGSON writes unset notes.
     */
    @Override
    public void fromJSON(JsonElement jsonElement) {
        JsonObject object = jsonElement.getAsJsonObject();
        this.Id = object.get("_id").getAsString();
        if (object.has("locallyCreatedAt") && !(object.get("locallyCreatedAt") instanceof JsonNull)) {
            this.locallyCreatedAt = JsonConverter.parseDate(object.get("locallyCreatedAt").getAsString());
        }
        if (object.has("locallyUpdatedAt") && !(object.get("locallyUpdatedAt") instanceof JsonNull)) {
            this.locallyUpdatedAt = JsonConverter.parseDate(object.get("locallyUpdatedAt").getAsString());
        }
        this.isDeleted = object.get("isDeleted").getAsBoolean();
        if (object.has("notes") && !(object.get("notes") instanceof JsonNull)) {
            this.notes = object.get("notes").getAsString();
        }
        this.paletteID = object.get("paletteID").getAsString();
        this.displayOrder = object.get("displayOrder").getAsDouble();

        if (object.has("product")) {
            productJSON = new RemoteProductDetail(object.getAsJsonObject("product"));
        } else if (object.has("webColor")) {
            webColorNODE = object.getAsJsonObject("webColor");
        } else if (object.has("chromaReading")) {
            chromaReadingJSON = new ChromaReading(object.getAsJsonObject("chromaReading"));
        } else if (object.has("image")) {
            imageJSON = object.getAsJsonObject("image");
        }
    }

    @Override
    public JsonElement toGSON() {
        JsonObject object = new JsonObject();
        object.addProperty("_id", this.Id);
        object.addProperty("locallyCreatedAt", JsonConverter.formatDate(this.locallyCreatedAt));
        object.addProperty("locallyUpdatedAt", JsonConverter.formatDate(this.locallyUpdatedAt));
        object.addProperty("isDeleted", this.isDeleted);
        object.addProperty("notes", this.notes);
        object.addProperty("paletteID", this.paletteID);
        object.addProperty("displayOrder", this.displayOrder);

        // Put the right object
        if (productJSON != null) {
            object.add("product", this.productJSON.toGSON());
        } else if (webColorNODE != null) {
            object.add("webColor", this.webColorNODE);
        } else if (chromaReadingJSON != null) {
            object.add("chromaReading", this.getChromaReading().toGSON());
        } else if (imageJSON != null) {
            object.add("image", imageJSON);
        }
        return object;
    }

    /**
     * True once an upload has stored a non-empty URL.
     */
    boolean hasRemoteFile() {
        return hasImage() && !TextUtils.isEmpty(getUrl());
    }

    /**
     * Each call starts a new HandlerThread named after the Id. The token is read on that thread
     * when the task runs, and quitSafely ends the thread after the single upload.
     */
    public void uploadFileAsync() {
        final HandlerThread handlerThread = new HandlerThread(this.Id + " Image Uploader");
        handlerThread.start();
        Handler handler = new Handler(handlerThread.getLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                uploadFile(GeneralAppPreferences.getInstance().getColorCloudToken());
                handlerThread.quitSafely();
            }
        });
    }

    /**
     * Plain setters; they do not save or post an event.
     */
    public void setLocallyCreatedAt(Date locallyCreatedAt) {
        this.locallyCreatedAt = locallyCreatedAt;
    }

    public void setLocallyUpdatedAt(Date locallyUpdatedAt) {
        this.locallyUpdatedAt = locallyUpdatedAt;
    }
}
