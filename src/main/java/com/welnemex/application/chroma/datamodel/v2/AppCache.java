/*
 * Keeps an in-memory cache of palettes with their items, plus inspections and favorite filters,
 * for the current user. Palettes and items are filled from SQLite by loadCache and then kept
 * current by the palette change events that the instance subscribes to when it is built.
 * Inspections and favorite filters load lazily from shared preferences as JSON, under keys ending
 * in the current user's email, and each change rewrites the whole stored collection. invalidate
 * drops all three caches, so the next reads rebuild them.
 */
package com.welnemex.application.chroma.datamodel.v2;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.ArrayMap;

import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.welnemex.accounts.datamodel.User;
import com.welnemex.application.chroma.ChromaApplication;
import com.welnemex.application.chroma.datamodel.events.PaletteChangedEvent;
import com.welnemex.application.chroma.datamodel.events.PaletteItemChangedEvent;
import com.welnemex.application.chroma.datamodel.preference.GeneralAppPreferences;
import com.welnemex.application.chroma.datamodel.v2.converters.JsonConverter;
import com.welnemex.application.chroma.datamodel.web.Filterables;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AppCache {

    /**
     * Maps each cached palette to its items. Lookups by id alone build a throwaway Palette key, so
     * they find an entry only when Palette equality matches on the id.
     */
    private final ArrayMap<Palette, List<PaletteItem>> mPalettesCache;
    /**
     * Null until getInspections loads it, and set back to null by invalidateInspections.
     */
    private List<Inspection> mInspections;
    /**
     * Filters are keyed by their own hashCode. This map is null until getFavoriteFilters loads it,
     * so update, add and remove expect that call to have happened first.
     */
    private Map<Integer, FavoriteFilter> mFavoriteFilters;

    public PaletteItem getPaletteItem(String paletteID, String paletteItemID) {

        // Builds a key holding only the id, to look up the item list without the cached Palette
        // instance.
        Palette temp = new Palette();
        temp.setId(paletteID);
        List<PaletteItem> items = mPalettesCache.get(temp);
        if (items != null) {
            for (PaletteItem item : items) {
                if (item.getId().equals(paletteItemID)) {
                    return item;
                }
            }
        }
        return null;
    }

    public AppCache () {
        EventBus.getDefault().register(this);
        mPalettesCache = new ArrayMap<>();
    }

    public Palette findLastActivePalette() {
        ArrayList<Palette> palettes = new ArrayList<>(mPalettesCache.keySet());
        // Sorts a copy of the keys, so the cache itself is not reordered.
        Collections.sort(palettes, new Comparator<Palette>() {
            @Override
            public int compare(Palette lhs, Palette rhs) {
                // Sorts the most recently viewed palette first; a null lastViewedAt on one side
                // decides the order without comparing dates, and two nulls are equal.
                return rhs.getLastViewedAt() == null ? (lhs.getLastViewedAt() == null ? 0 : -1) : lhs.getLastViewedAt() == null ? 1 : rhs.getLastViewedAt().compareTo(lhs.getLastViewedAt());
            }
        });

        // Requires at least one cached palette. Palettes with no lastViewedAt sort after dated
        // ones, so one of those is returned only when none has a date.
        return palettes.get(0);
    }

    public void setPalette(Palette palette) {
        // An already cached palette keeps its existing item list instead of getting an empty one.
        if (!mPalettesCache.containsKey(palette)) {
            mPalettesCache.put(palette, new ArrayList<PaletteItem>());
        }
    }

    private void remove(Palette palette) {
        mPalettesCache.remove(palette);
    }

    public Palette getPalette(String id) {
        for (Palette palette : mPalettesCache.keySet()) {
            if (palette.getId().equals(id)) {
                return palette;
            }
        }
        return null;
    }

    public List<Palette> getPalettes() {
        // Returns a copy, so callers can change the list without touching the cache.
        return new ArrayList<>(mPalettesCache.keySet());
    }

    public long getPaletteCount ()
    {
        return mPalettesCache.size();
    }

    public void add (Inspection inspection)
    {
        // ls is the same list object as mInspections, so changes made through ls are what gets
        // persisted below.
        List<Inspection> ls = getInspections();
        int i = 0;
        //todo: this could be done more elegant and then be extracted to common-code
        for (Inspection is : ls) {
            if (is.Id.equals(inspection.Id)) {
                ls.set(i, inspection);
                break;
            }
            i++;
        }
        // i reaches the size only when no id matched, so a new inspection is appended and a known
        // one is replaced in place.
        if (i == ls.size())
            ls.add(inspection);
        // Persists before dropping a deleted inspection. The stored JSON therefore keeps the
        // deleted flag, while the in-memory list loses the entry, and getInspections filters it
        // out again on the next load.
        GeneralAppPreferences.getInstance().persist("inspections_" + GeneralAppPreferences.getInstance().getCurrentUserEmail(), mInspections);
        if (inspection.isDeleted()) {
            ls.remove(inspection);
        }
    }

    public void remove (Inspection inspection)
    {
        // Removal is done by storing the inspection, so the caller must mark it deleted first for
        // it to leave the in-memory list.
        add(inspection);
    }

    public List<Inspection> getInspections ()
    {
        if (mInspections == null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ChromaApplication.ApplicationContext);
            String keyName = "inspections_" + GeneralAppPreferences.getInstance().getCurrentUserEmail();
            String json = prefs.getString(keyName, "[]");
            mInspections = JsonConverter.deserializeCollection(json, Inspection[].class);
            //drop inspections that are marked as deleted
            for (int i=0; i<mInspections.size();)
            {
                Inspection inspection = mInspections.get(i);
                if (inspection.isDeleted()){
                    mInspections.remove(i);
                } else {
                    i++;
                }
            }
        }
        return mInspections;
    }

    void update (FavoriteFilter filter, boolean ignoreIfPresent)
    {
        // With ignoreIfPresent true, only a filter whose hash is already a key is replaced. With
        // false, the filter is always stored.
        if (mFavoriteFilters.containsKey(filter.hashCode()) || !ignoreIfPresent)
        {
            mFavoriteFilters.put(filter.hashCode(), filter);
            GeneralAppPreferences.getInstance().persist(
                    "filters_" + GeneralAppPreferences.getInstance().getCurrentUserEmail(),
                    mFavoriteFilters.values());
        }
    }

    public FavoriteFilter add (Filterables filterables, CharSequence name)
    {
        FavoriteFilter filter;
        // Returns null when a filter with the same hash is already present, and stores nothing.
        if (mFavoriteFilters.containsKey(filterables.hashCode())) {
            filter = null;
        }
        else {
            // Wraps a copy of the filterables, so later changes to the caller's object do not
            // alter the saved filter.
            filter = new FavoriteFilter(filterables.copy());

            if (name == null) {
                // Without a given name, the filter is named after the value of its first attribute
                // whose English key name is "category".
                String val = filter.getFilterables().findFirstAttributeWithEnglishKeyName("category");
                filter.setName(val);
            }
            else {
                filter.setName(name.toString());
            }


            mFavoriteFilters.put(filter.hashCode(), filter);
            GeneralAppPreferences.getInstance().persist(
                    "filters_" + GeneralAppPreferences.getInstance().getCurrentUserEmail(),
                    mFavoriteFilters.values());
        }

        return filter;
    }

    public FavoriteFilter getFavoriteFiltersById (int id) {
        return mFavoriteFilters.get(id);
    }

    public boolean remove (FavoriteFilter filter)
    {
        // Removes by hashCode, so any filter that hashes equal to the argument is removed, and the
        // result reports whether one was there.
        FavoriteFilter val = mFavoriteFilters.remove(filter.hashCode());
        if (val == null) {
            return false;
        } else
        {
            GeneralAppPreferences.getInstance().persist(
                    "filters_" + GeneralAppPreferences.getInstance().getCurrentUserEmail(),
                    mFavoriteFilters.values());
            return true;
        }
    }

    public List<FavoriteFilter> getFavoriteFilters ()
    {
        if (mFavoriteFilters == null) {
            String json = GeneralAppPreferences.getInstance().getPrefs().getString("filters_" + GeneralAppPreferences.getInstance().getCurrentUserEmail(), "[]");
            List<FavoriteFilter> filters = JsonConverter.deserializeCollection(json, FavoriteFilter[].class);
            mFavoriteFilters = new ArrayMap<>();
            for (FavoriteFilter filter : filters) {
                mFavoriteFilters.put(filter.hashCode(), filter);
            }
        }
        //convert to list and then return a copy to avoid ConcurrentModificationExceptions
        return new ArrayList<>(mFavoriteFilters.values());
    }

    public PaletteItem getFirstPaletteImage(String paletteId) {
        Palette temp = new Palette();
        temp.setId(paletteId);
        List<PaletteItem> items = mPalettesCache.get(temp);
        // Returns the first item with an image, in the list's current order.
        for (PaletteItem item : items) {
            if (item.hasImage())
            {
                return item;
            }
        }
        return null;
    }

    public PaletteItem getFirstPaletteItem(Palette palette) {
        List<PaletteItem> paletteItems = mPalettesCache.get(palette);

        if (paletteItems == null || paletteItems.size() == 0) {
            return null;
        }

        if (paletteItems.size() == 1) {
            return paletteItems.get(0);
        }

        // Sorts the cached list itself by displayOrder, ascending, so the cache stays reordered.
        // For example, orders 2.0, 0.5 and 1.0 become 0.5, 1.0, 2.0, and the item with 0.5 is
        // returned.
        Collections.sort(paletteItems, new Comparator<PaletteItem>() {
            @Override
            public int compare(PaletteItem o1, PaletteItem o2) {
                return Double.compare(o1.getDisplayOrder(), o2.getDisplayOrder());
            }
        });

        return paletteItems.get(0);
    }
    public List<PaletteItem>  getPaletteItems(Palette palette) {
        // Returns the cached list itself, or null for an uncached palette, so changes made by the
        // caller change the cache.
        return mPalettesCache.get(palette);
    }

    public void removePaletteItem(PaletteItem item) {
        Palette temp = new Palette();
        temp.setId(item.getPaletteID());
        List<PaletteItem> items = mPalettesCache.get(temp);
        if (items != null) {
            // Removal uses PaletteItem equality. A list from an unknown palette is skipped.
            items.remove(item);
        }
    }

    public void addOrUpdatePaletteItem(PaletteItem paletteItem) {
        Palette temp = new Palette();
        temp.setId(paletteItem.getPaletteID());
        List<PaletteItem> items = mPalettesCache.get(temp);
        if (items == null) {
            items = new ArrayList<>();
        }
        //this could be done more elegant and be extracted to common-code
        int i = 0;
        // continue skips the increment, so i counts only the items that did not match. With three
        // items and a match at index 1, the loop ends with i at 2, below the size, and nothing is
        // appended. With no match, i ends at 3 and the item is added.
        for (PaletteItem item : items) {
            if (item.getId().equals(paletteItem.getId())) {
                items.set(i, paletteItem);
                continue;
            }
            i++;
        }
        if (i >= items.size())
            items.add(paletteItem);
        // Re-sorts after every insert or replace, since the new or changed item may carry a
        // different displayOrder.
        Collections.sort(items, new Comparator<PaletteItem>() {
            @Override
            public int compare(PaletteItem lhs, PaletteItem rhs) {
                return Double.compare(lhs.getDisplayOrder(), rhs.getDisplayOrder());
            }
        });
    }

    public void invalidateInspections ()
    {
        mInspections = null;
    }

    private void invalidateFavoriteFilters ()
    {
        mFavoriteFilters = null;
    }

    public void invalidate() {
        // The palette map is cleared at once, while the other two caches are only nulled, so they
        // reload from preferences on their next read.
        mPalettesCache.clear();
        invalidateInspections();
        invalidateFavoriteFilters();
    }

    public void loadCache(User user) {
        // Loads only palettes that are not deleted and are owned by the user's username. The cache
        // is not cleared first, so entries loaded earlier stay and palettes equal to one already
        // cached get the new item list.
        List<Palette> palettes = SQLite.select().from(Palette.class)
                .where(Palette_Table.isDeleted.eq(false))
                .and(Palette_Table.ownerEmail.eq(user.getUsername()))
                .queryList();
        for (Palette palette : palettes) {
            // Items are loaded in ascending displayOrder, which matches the order
            // addOrUpdatePaletteItem keeps.
            List<PaletteItem> items = SQLite.select().from(PaletteItem.class)
                    .where(PaletteItem_Table.paletteID.eq(palette.getId()))
                    .and(PaletteItem_Table.isDeleted.eq(false))
                    .orderBy(PaletteItem_Table.displayOrder, true)
                    .queryList();
            mPalettesCache.put(palette, items);
        }
    }

    @SuppressWarnings({"unused"})
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onEvent(PaletteChangedEvent event) {
        // POSTING runs this handler synchronously on the thread that posts the event. A deleted
        // palette drops out together with its items, and any other palette is added only if it is
        // not already cached.
        if (event.getChangedPalette().isDeleted)
            remove(event.getChangedPalette());
        else
            setPalette(event.getChangedPalette());
    }

    @SuppressWarnings({"unused"})
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onEvent(PaletteItemChangedEvent event) {
        // Deleted items leave their palette's list, and any other item is inserted or replaced and
        // then re-sorted.
        if (event.getChangedItem().isDeleted())
            removePaletteItem(event.getChangedItem());
        else
            addOrUpdatePaletteItem(event.getChangedItem());
    }
}
