/*
 * Bus event that carries the Palette given to its constructor; the final reference is returned
 * unchanged by getChangedPalette.
 */
package com.welnemex.application.chroma.datamodel.events;

import com.welnemex.application.chroma.datamodel.v2.Palette;

public class PaletteChangedEvent implements IEvent {
    private final Palette mChangedPalette;

    public PaletteChangedEvent(Palette palette) {
        super();
        this.mChangedPalette = palette;
    }

    public Palette getChangedPalette() {
        return mChangedPalette;
    }
}
