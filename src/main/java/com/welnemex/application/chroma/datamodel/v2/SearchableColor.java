package com.welnemex.application.chroma.datamodel.v2;

import com.welnemex.color.ColorConverter;

/**
    Interface to get and hold ColorConverter colored colors
 */

public interface SearchableColor extends Colorable{
    /**
     * Callers can check hasUnadjustedColor before relying on this value.
     */
    ColorConverter.Lab toUnadjustedColor();
    ColorConverter.Lab toAdjustedColor();
    String getBatch();
    boolean hasUnadjustedColor();
}
