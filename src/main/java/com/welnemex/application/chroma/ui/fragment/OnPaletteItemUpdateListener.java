/*
 * Declares one callback, onPaletteItemUpdate, that hands a PaletteItem to its implementer.
 */
package com.welnemex.application.chroma.ui.fragment;

import com.welnemex.application.chroma.datamodel.v2.PaletteItem;

public interface OnPaletteItemUpdateListener {

  void onPaletteItemUpdate(PaletteItem paletteItem);
}
