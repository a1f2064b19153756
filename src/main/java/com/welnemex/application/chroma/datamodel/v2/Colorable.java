/*
 * Represents a color that can be given as CIE Lab, a packed Android color int or hex strings. The
 * Lab implementation wraps a ColorConverter.Lab and derives every other form by converting it to
 * sRGB.
 */
package com.welnemex.application.chroma.datamodel.v2;

import com.welnemex.application.chroma.util.AppUtils;
import com.welnemex.color.ColorConverter;

import java.util.Locale;

public interface Colorable{
    ColorConverter.Lab toLab();
    int toColor();
    String toHexCode();
    String toVariableHexCode();

    /**
     * toColor and toHexCode convert to sRGB again on each call, with nothing cached.
     * toVariableHexCode builds on toColor.
     */
    class Lab implements Colorable {

        private final ColorConverter.Lab lab;

        public Lab (ColorConverter.Lab lab){
            this.lab = lab;
        }

        @Override
        public ColorConverter.Lab toLab() {
            return lab;
        }

        @Override
        public int toColor() {
            return lab.toRGB(ColorConverter.RGBSpace.sRGB).getColor();
        }

        @Override
        public String toHexCode() {
            return lab.toRGB(ColorConverter.RGBSpace.sRGB).toHexString();
        }

        @Override
        public String toVariableHexCode() {
            // Uppercase hex, zero-padded. For example, 0xFF00 gives "#00FF00".
            return String.format(Locale.US, "#%06X", AppUtils.toVariableRGB(toColor()));
        }
    }
}
