/*
 * Bus event that carries the PaletteItem given to its constructor; the final reference is returned
 * unchanged by getChangedItem.
 */
package com.welnemex.application.chroma.datamodel.events;

import com.welnemex.application.chroma.datamodel.v2.PaletteItem;

public class PaletteItemChangedEvent implements IEvent {
    private final PaletteItem mChangedItem;

    public PaletteItemChangedEvent(PaletteItem item) {
        super();
        this.mChangedItem = item;
    }

    public PaletteItem getChangedItem() {
        return mChangedItem;
    }
}
