/*
 * Wraps a copy of a palette for sharing, together with an app id from a string resource and the
 * current user's email as owner. The constructor copies the palette and removes its deleted items
 * and any item whose product matches the vendor checked in stripProducts. toGSON writes the
 * palette with its paletteItems replaced by each item's own JSON, and fromJSON reads palette,
 * app_id and owner, all three of which must be present.
 */
package com.welnemex.application.chroma.datamodel.web;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.welnemex.application.chroma.ChromaApplication;
import com.welnemex.application.chroma.Jsonable;
import com.welnemex.application.chroma.R;
import com.welnemex.application.chroma.datamodel.preference.GeneralAppPreferences;
import com.welnemex.application.chroma.datamodel.v2.Palette;
import com.welnemex.application.chroma.datamodel.v2.PaletteItem;

import java.util.ArrayList;
import java.util.List;

public class SharedPalette implements Jsonable {

    private String app_id;
    private Palette palette;
    private String owner;
    public SharedPalette(Palette aPalette){
        this.app_id = ChromaApplication.ApplicationContext.getString(R.string.customer_name);
        this.palette = aPalette.copy();
        stripProducts();
        this.owner = GeneralAppPreferences.getInstance().getCurrentUserEmail();
    }

    /**
     * The index advances only when nothing was removed, because a removal shifts the later items
     * down. For [deleted A, B], A goes at i=0, and B, now at index 0, is checked next.
     */
    private void stripProducts(){
        List<PaletteItem> copy = new ArrayList<>(palette.getPaletteItems());
        int i = 0;
        while(i < copy.size()){
            PaletteItem pi = copy.get(i);
            if(pi.hasProduct() && pi.getProduct().isVendor("Color Marketing Group")){
                copy.remove(pi);
                continue;
            }
            if (pi.isDeleted()){
                copy.remove(pi);
                continue;
            }
            i++;
        }
        this.palette.setPaletteItems(copy);
    }
    @Override
    public JsonElement toGSON() {
        JsonObject json = new JsonObject();
        JsonArray pis = new JsonArray();
        for (PaletteItem item : palette.getPaletteItems()){
            pis.add(item.toGSON());
        }
        JsonElement jpal = palette.toGSON();
        jpal.getAsJsonObject().add("paletteItems",pis);
        json.add("palette",jpal);
        // The app id is read again from the resource, not taken from the app_id field.
        json.addProperty("app_id",ChromaApplication.ApplicationContext.getString(R.string.customer_name));
        json.addProperty("owner",owner);
        return json;
    }

    @Override
    public void fromJSON(JsonElement aJsonElement) {
        JsonObject obj = aJsonElement.getAsJsonObject();
        this.palette = new Palette();
        palette.fromJSON(obj.get("palette"));
        this.app_id = obj.get("app_id").getAsString();
        this.owner = obj.get("owner").getAsString();
    }
}
