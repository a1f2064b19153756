package com.welnemex.application.chroma.datamodel.events;

import com.welnemex.application.chroma.datamodel.v2.Palette;

/**
 * Bus event announcing that the given palette has changed.
 */
public class PaletteChangedEvent implements IEvent {
    private final Palette mChangedItem;

    public PaletteChangedEvent(Palette item) {
        super();
        this.mChangedItem = item;
    }

    public Palette getChangedPalette() {
        return mChangedItem;
    }
}
