/*
 * Holds a saved product filter together with its offline-download state and the number of products
 * stored so far. Its identity is the wrapped Filterables' hash code, which also keys the download
 * queue entry and the stored product rows that delete clears. It serializes to and from JSON, and
 * it delete and update go through AppDatabase's cache.
 */
package com.welnemex.application.chroma.datamodel.v2;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.welnemex.application.chroma.Jsonable;
import com.welnemex.application.chroma.controllers.ProductDownloaderService;
import com.welnemex.application.chroma.datamodel.v2.converters.JsonConverter;
import com.welnemex.application.chroma.datamodel.web.Filterables;

import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;

public class FavoriteFilter implements Jsonable {

    /**
     * The numeric order matters: delete treats any state above DOWNLOADABLE as queued or further.
     */
    public static final int REMOTE_ONLY = 0;
    public static final int DOWNLOADABLE = 1;
    public static final int QUEUED = 2;
    public static final int DOWNLOADING = 3;
    public static final int DOWNLOADED = 4;

    private Filterables filterables;
    private String name;
    private long offlineProductCount;
    private int state;

    public FavoriteFilter() {}

    public FavoriteFilter(Filterables filterables) {
        this.filterables = filterables;
        // A filter is downloadable only when its product count is strictly between 0 and 7500. A
        // count of 1 gives DOWNLOADABLE, while 0 or 7500 gives REMOTE_ONLY.
        boolean isDownloadable = this.filterables.getProductCount() > 0 && this.filterables.getProductCount() < 7500;
        state = isDownloadable ? DOWNLOADABLE : REMOTE_ONLY;
        // The default name is the first value of the category attribute.
        name = this.filterables.findFirstAttributeWithEnglishKeyName("category");
    }

    public Filterables getFilterables() {
        return filterables;
    }

    @Override
    public String toString() {
        return JsonConverter.serialize(this, "{}");
    }

    @Override
    public int hashCode() {
        // Delegates to filterables, so an instance from the no-arg constructor needs fromJSON
        // before it is hashed or compared.
        return filterables.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;

        // Equality is a hash-code match, whether the argument is a Filterables or a
        // FavoriteFilter.
        if (o instanceof Filterables) {
            return Objects.equals(hashCode(), o.hashCode());
        } else if (o instanceof FavoriteFilter) {
            return Objects.equals(o.hashCode(), hashCode());
        } else {
            return super.equals(o);
        }
    }

    public String getName() {
        return name;
    }

    /**
     * Joins the values of every attribute except the translated category key with " - ". For
     * example, "Red" and "Matte" give "Red - Matte - ", then the trailing separator is cut to
     * leave "Red - Matte".
     */
    public String getDescription() {
        StringBuilder builder = new StringBuilder();

        Map<String, TreeSet<String>> attributes = filterables.getAttributes();
        if (attributes != null) {
            for (String key : attributes.keySet()) {
                if (!key.equals(filterables.getTranslatedAttributeKey("category"))) {
                    TreeSet<String> value = attributes.get(key);
                    for (String val : value) {
                        builder.append(val).append(" - ");
                    }
                }
            }
        }

        // The length check leaves an empty description as "" instead of deleting past the start.
        if (builder.length() > 3) {
            builder.delete(builder.length() - 3, builder.length());
        }

        return builder.toString();
    }

    public FavoriteFilter clearOfflineProductCount() {
        offlineProductCount = 0;
        return this;
    }

    /**
     * Pre-increment returns the count after adding one.
     */
    public long incrementAndGetOfflineProductCount() {
        return ++offlineProductCount;
    }

    public FavoriteFilter setState(int state) {
        this.state = state;
        return this;
    }

    public int getState() {
        return state;
    }

    public long getOfflineProductCount() {
        return offlineProductCount;
    }

    /**
     * The filter is removed from the cache first, then dequeued and its stored rows deleted, both
     * keyed by hashCode.
     */
    public void delete() {
        AppDatabase.getInstance().getCache().remove(this);

        // if we are in the queue, dequeue
        if (getState() == QUEUED) {
            ProductDownloaderService.getInstance().removeFilter(hashCode());
        }

        // if queued or further, clear batched colors / details
        if (getState() > DOWNLOADABLE) {
            AppDatabase.getInstance().deleteProductsByFilterId(hashCode());
        }
    }

    /**
     * Gives a rounded percentage: 250 stored of 1000 gives 25. A product count of 0 gives NaN with
     * 0 stored, which rounds to 0, or Infinity otherwise, which rounds to Integer.MAX_VALUE.
     */
    public int getDownloadProgress() {
        return Math.round(((offlineProductCount / (0.0f + filterables.getProductCount())) * 100.0f));
    }

    public void update() {
        AppDatabase.getInstance().getCache().update(this, false);
    }

    @Override
    public JsonElement toGSON() {
        JsonObject result = new JsonObject();
        result.addProperty("name", name);
        result.addProperty("offlineProductCount", offlineProductCount);
        result.addProperty("state", state);
        result.add("filter", filterables.toGSON());
        return result;
    }

    @Override
    public void fromJSON(JsonElement object) {
        JsonObject result = object.getAsJsonObject();
        name = result.get("name").getAsString();
        offlineProductCount = result.get("offlineProductCount").getAsLong();
        state = result.get("state").getAsInt();

        filterables = new Filterables();
        filterables.fromJSON(result.getAsJsonObject("filter"));
    }

    public void setName(String name) {
        this.name = name;
    }
}
