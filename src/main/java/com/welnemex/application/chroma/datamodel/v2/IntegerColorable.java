/*
 * Wraps one packed color int as a Colorable: toColor returns it unchanged, toLab converts it
 * through an RGB value, and the two hex methods format either the raw color or the result of
 * AppUtils.toVariableRGB as a # string.
 */
package com.welnemex.application.chroma.datamodel.v2;

import com.welnemex.application.chroma.util.AppUtils;
import com.welnemex.color.ColorConverter;

public class IntegerColorable implements Colorable {

        /**
         * Final, so every method describes the color passed to the constructor.
         */
        private final int color;

        public IntegerColorable(int color) {
            this.color = color;
        }


        @Override
        public ColorConverter.Lab toLab() {
            return new ColorConverter.RGB(color).toLAB();
        }

        @Override
        public int toColor() {
            return color;
        }

        @Override
        public String toHexCode() {
            // The low six digits, zero-padded, whatever the alpha: e.g. 0xFF336699 → "#336699".
            return String.format("#%06X", color & 0xFFFFFF);

        }

        @Override
        public String toVariableHexCode() {
            int c = AppUtils.toVariableRGB(color);
            // %06X gives uppercase, zero-padded to six digits.
            return String.format("#%06X", c);
        }
    }
