/*
 * Stores a named palette with notes, an owner email, sync and deleted flags and timestamps as a
 * DBFlow table row in AppDatabase. Its items are loaded lazily from the AppDatabase cache or
 * filled in from JSON, and the product and image checks walk that list. save writes the row and
 * then posts a PaletteChangedEvent. bulkSave stores a batch of palettes and their items in one
 * transaction, marks them synced, and assigns display orders to items that lack one. Equality and
 * hashing rest on Id alone.
 */
package com.welnemex.application.chroma.datamodel.v2;

import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.raizlabs.android.dbflow.annotation.Column;
import com.raizlabs.android.dbflow.annotation.PrimaryKey;
import com.raizlabs.android.dbflow.annotation.Table;
import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.language.Select;
import com.raizlabs.android.dbflow.structure.BaseModel;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;
import com.raizlabs.android.dbflow.structure.database.transaction.ITransaction;
import com.welnemex.application.chroma.Jsonable;
import com.welnemex.application.chroma.datamodel.Buildable;
import com.welnemex.application.chroma.datamodel.Loggable;
import com.welnemex.application.chroma.datamodel.events.PaletteChangedEvent;
import com.welnemex.application.chroma.datamodel.preference.GeneralAppPreferences;
import com.welnemex.application.chroma.datamodel.v2.converters.JsonConverter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

@Table(database = com.welnemex.application.chroma.datamodel.v2.AppDatabase.class, allFields = true)
public class Palette extends BaseModel implements Jsonable, Buildable<Palette>, Loggable {

    /**
     * Primary key and the sole basis of equals and hashCode. The named constructor sets it to a
     * random UUID; after the no-arg constructor it stays null until setId or fromJSON runs.
     */
    @PrimaryKey
    private String Id;

    @Column
    private String name;

    @Column
    private String notes;

    @Column(name = "isSynced")
    boolean isSynced;

    @Column(name = "isDeleted")
    boolean isDeleted;

    @Column
    Date locallyUpdatedAt;

    @Column
    Date lastViewedAt;

    @Column
    Date locallyCreatedAt;


    @Column
    String ownerEmail;


    /**
     * Null means the items have not been loaded yet. getPaletteItems fills it from the cache, and
     * setPaletteItems or fromJSON replace it.
     */
    private List<PaletteItem> paletteItems;

    public Palette(String name, String notes) {
        this.ownerEmail = GeneralAppPreferences.getInstance().getCurrentUserEmail();
        this.name = name;
        this.notes = notes;
        this.lastViewedAt = new Date();
        this.isSynced = false;
        this.isDeleted = false;
        this.locallyCreatedAt = this.locallyUpdatedAt = new Date();
        this.Id = UUID.randomUUID().toString();
    }

    /**
     * Leaves Id and the dates null, so Id must be set before the palette is hashed or compared
     * with equals.
     */
    public Palette() {
    }

    public String getId() {
        return Id;
    }


    public String getNotes() {
        return notes;
    }

    /**
     * Never returns null, unlike toString, which returns the raw name.
     */
    public String getName() {
        return TextUtils.isEmpty(name) ? "" : name;
    }


    public void setId(String id) {
        Id = id;
    }


    public void setName(String name) {
        this.name = name;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    public boolean isSynced() {
        return isSynced;
    }

    public void setSynced(boolean synced) {
        isSynced = synced;
    }

    public List<PaletteItem> getPaletteItems() {


        // The cache is read only on the first call. Changes made to the cache later are not seen
        // here unless setPaletteItems replaces the list.
        if (paletteItems == null) {
            paletteItems = AppDatabase.getInstance().getCache().getPaletteItems(this);
        }

        return paletteItems;
    }

    public void setPaletteItems(List<PaletteItem> paletteItems) {
        this.paletteItems = paletteItems;
    }

    public void lastViewedAtUpdate() {
        this.lastViewedAt = new Date();
        // The row update runs asynchronously, so this method returns before the write happens.
        this.async().update();
    }

    public Date getLastViewedAt() {
        return lastViewedAt;
    }

    public void setDeleted(boolean deleted) {
        isDeleted = deleted;
    }

    @Override
    public void save() {
        super.save();
        // The event is posted only after super.save has written the row.
        EventBus.getDefault().post(new PaletteChangedEvent(this));

    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public int hashCode() {
        return Id.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Palette) {
            return Id.equals(((Palette) o).Id);
        }

        return false;
    }

    public boolean containsItem(ProductDetail detail) {
        // Reads the cache every time instead of the lazily loaded list. Items without a product
        // are skipped, but deleted items still count, unlike in containsCmgProducts.
        List<PaletteItem> paletteItems = AppDatabase.getInstance().getCache().getPaletteItems(this);

        for (PaletteItem paletteItem : paletteItems) {
            if ((paletteItem.getProduct() != null) && (paletteItem.getProduct().getUUID().equals(detail.getUUID()))) {
                return true;
            }
        }

        return false;

    }


    public boolean containsCmgProducts() {

        List<PaletteItem> items = getPaletteItems();

        for (int i = 0; i < items.size(); i++) {
            PaletteItem item = items.get(i);

            // Deleted items and items without a product are ignored; the vendor must match the
            // exact string passed to isVendor.
            if (!item.isDeleted() && item.hasProduct()) {

                if (item.getProduct().isVendor("Color Marketing Group")) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public JSONObject toJSONObject() {
        JSONObject json = null;

        try {
            // On a JSONException the stack trace is printed and null is returned.
            json = new JSONObject(JsonConverter.serialize(this, "{}"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    @Override
    public Bundle toLoggableBundle() {
        // isSynced and ownerEmail are left out of the bundle.
        final Bundle params = new Bundle();

        params.putString("locallyUpdatedAt", JsonConverter.formatDate(locallyUpdatedAt));
        params.putString("locallyCreatedAt", JsonConverter.formatDate(locallyCreatedAt));
        params.putString("lastViewedAt", JsonConverter.formatDate(lastViewedAt));
        params.putString("name", name);
        params.putString("notes", notes);
        params.putString("_id", getId());
        params.putBoolean("isDeleted", isDeleted);

        return params;

    }



    @Override
    public void fromJSON(JsonElement json) {

        JsonObject palette = json.getAsJsonObject();

        // The created and updated dates may be absent or JSON null. lastViewedAt, name, notes,
        // _id, isDeleted and paletteItems must be present and non-null, otherwise the chained call
        // throws.
        if (palette.has("locallyCreatedAt") && !(palette.get("locallyCreatedAt") instanceof JsonNull))
            this.locallyCreatedAt = JsonConverter.parseDate(palette.get("locallyCreatedAt").getAsString());


        if (palette.has("locallyUpdatedAt") && !(palette.get("locallyUpdatedAt") instanceof JsonNull))
            this.locallyUpdatedAt = JsonConverter.parseDate(palette.get("locallyUpdatedAt").getAsString());

        this.lastViewedAt = JsonConverter.parseDate(palette.get("lastViewedAt").getAsString());
        this.name = palette.get("name").getAsString();
        this.notes = palette.get("notes").getAsString();
        this.Id = palette.get("_id").getAsString();
        this.isDeleted = palette.get("isDeleted").getAsBoolean();

        // Replaces any items already held. isSynced and ownerEmail are not read from the JSON.
        this.paletteItems = new ArrayList<>();

        JsonArray items = palette.get("paletteItems").getAsJsonArray();
        for (JsonElement i : items) {
            paletteItems.add(new PaletteItem(i.getAsJsonObject()));
        }

    }

    @Override
    public JsonElement toGSON() {
        JsonObject palette = new JsonObject();

        // Missing dates are set to now and kept on the object, so calling toGSON changes the
        // palette itself.
        if (locallyUpdatedAt == null)
            locallyUpdatedAt = new Date();


        if (locallyCreatedAt == null)
            locallyCreatedAt = new Date();

        palette.addProperty("locallyUpdatedAt", JsonConverter.formatDate(locallyUpdatedAt));
        palette.addProperty("locallyCreatedAt", JsonConverter.formatDate(locallyCreatedAt));
        palette.addProperty("lastViewedAt", JsonConverter.formatDate(lastViewedAt));

        palette.addProperty("name", name);
        palette.addProperty("notes", notes);
        palette.addProperty("_id", getId());

        // Items, isSynced and ownerEmail are not written.
        palette.addProperty("isDeleted", isDeleted);


        return palette;
    }


    /**
     * Every palette and item in the batch is saved inside one database transaction and takes the
     * given owner email and a synced flag. The returned list holds only the items whose display
     * order was 0 and therefore received a new one.
     */
    static List<PaletteItem> bulkSave(String userEmail, List<Palette> palettes) {

        final List<PaletteItem> updatedPaletteItems = new ArrayList<>();

        FlowManager.getDatabase(AppDatabase.class).executeTransaction(new ITransaction() {
            @Override
            public void execute(DatabaseWrapper databaseWrapper) {

                for (Palette model : palettes) {

                    model.ownerEmail = userEmail;
                    model.isSynced = true;
                    model.save();

                    if (model.paletteItems != null) {
                        for (PaletteItem item : model.paletteItems) {

                            if (item.getDisplayOrder() == 0) {
                                // Example: if the highest stored display order for this palette is
                                // 3.0, nextDisplayOrder returns 4.0 and the item gets 8.0. With no
                                // stored items it returns 1.0 and the item gets 2.0.
                                double displayOrder = Palette.nextDisplayOrder(model.Id);
                                item.setDisplayOrder(2.0 * displayOrder);
                                updatedPaletteItems.add(item);
                            }

                            item.ownerEmail = userEmail;
                            // A deleted palette forces its items to be deleted, while an item that
                            // is already deleted is never restored.
                            item.isDeleted = item.isDeleted | model.isDeleted;
                            item.isSynced = true;
                            item.save();


                        }
                    }
                }
            }
        });

        return updatedPaletteItems;
    }


    static double nextDisplayOrder(String paletteID) {

        // Sorting by displayOrder in descending order makes querySingle return the item with the
        // highest order.
        PaletteItem lastItem = new Select(PaletteItem_Table.displayOrder).from(PaletteItem.class).where(PaletteItem_Table.paletteID.eq(paletteID)).orderBy(PaletteItem_Table.displayOrder, false).querySingle();

        if (lastItem != null)
            return 1.0 + lastItem.getDisplayOrder();
        else {
            return 1.0;
        }

    }

    public Palette copy() {
        // The named constructor's Id, dates and owner are then overwritten with this palette's
        // values. isSynced and isDeleted come out false, and the item list is not copied, so the
        // copy loads items from the cache under the same Id.
        Palette copy = new Palette(this.name, this.notes);
        copy.Id = this.Id;
        copy.locallyCreatedAt = this.locallyCreatedAt;
        copy.locallyUpdatedAt = this.locallyUpdatedAt;
        copy.ownerEmail = this.ownerEmail;
        copy.lastViewedAt = this.lastViewedAt;

        return copy;
    }

    /**
     * Returns true as soon as an item has an image with no remote file; otherwise false, including
     * for an empty palette.
     */
    public boolean hasUnSyncedImages() {
        List<PaletteItem> paletteItems = getPaletteItems();
        for (PaletteItem paletteItem : paletteItems) {
            if (paletteItem.hasImage() && !paletteItem.hasRemoteFile()) {
                return true;

            }
        }
        return false;
    }

    @Override
    public Palette build() {
        // Returns this same instance, not a copy.
        return this;
    }
}
