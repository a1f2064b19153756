/*
 * Callback for a tap on one palette item in a palette list.
 */
package com.welnemex.application.chroma.controllers;

import com.welnemex.application.chroma.datamodel.v2.PaletteItem;

public interface OnPaletteDetailClickListener {
    void onPaletteItemClicked(PaletteItem paletteItem);
}
