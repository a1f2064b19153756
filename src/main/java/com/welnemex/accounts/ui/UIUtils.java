package com.welnemex.accounts.ui;

import android.content.res.ColorStateList;
import android.support.design.widget.TextInputLayout;
import android.support.v4.view.ViewCompat;
import android.widget.TextView;

import java.lang.reflect.Field;

/**
 * Utilities for setting the UI of internal views
 */
public class UIUtils {

    /**
     * Update the hint &  text color for a text input field
     * Uses reflection on the private color fields of TextInputLayout.
     * @param c The text input layout
     * @param defaultTextColor The text color
     * @param focusedTextColor The focused hint color.
     */
    public static void setTextColorHint(TextInputLayout c, int defaultTextColor, int focusedTextColor) {
        // Writes private TextInputLayout fields by name. If they do not exist in the support
        // library in use, the exception is swallowed and the colors stay unchanged.
        try {
            Field defaultTextColorField = c.getClass().getDeclaredField("mDefaultTextColor");
            defaultTextColorField.setAccessible(true);
            defaultTextColorField.set(c, ColorStateList.valueOf(defaultTextColor));

            Field focusedTextColorField = c.getClass().getDeclaredField("mFocusedTextColor");
            focusedTextColorField.setAccessible(true);
            focusedTextColorField.set(c, ColorStateList.valueOf(focusedTextColor));

            // Forces a redraw so the new colors appear.
            c.refreshDrawableState();
        } catch (Exception ignored) {
        }
    }

    /**
     * Update the text color and background tint of a text view
     * @param view The text view to update
     * @param textColor The text color
     * @param backgroundColor The background tint color
     */
    public static void updateBackground(TextView view, int textColor, int backgroundColor) {
        view.setTextColor(textColor);
        // The background tint colors the field's underline.
        ViewCompat.setBackgroundTintList(view, ColorStateList.valueOf(backgroundColor));

        // If this editText is inside a text layout lets make the hint & color look good as well.
        if (view.getParent() instanceof TextInputLayout) {
            TextInputLayout textLayout = ((TextInputLayout) view.getParent());
            // The hint uses the text color when unfocused and the tint color when focused.
            setTextColorHint(textLayout, textColor, backgroundColor);
        }
    }

}
