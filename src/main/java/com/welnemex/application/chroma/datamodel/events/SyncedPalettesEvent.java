/*
 * Bus event carrying the palettes from a sync; the list reference is stored and returned as given,
 * without a copy.
 */
package com.welnemex.application.chroma.datamodel.events;

import com.welnemex.application.chroma.datamodel.v2.Palette;

import java.util.List;

public class SyncedPalettesEvent implements IEvent {
    private final List<Palette> mPalettes;

    public SyncedPalettesEvent(List<Palette> palettes) {
        super();
        this.mPalettes = palettes;
    }

    public List<Palette> getSyncedPalettes() {
        return mPalettes;
    }
}
