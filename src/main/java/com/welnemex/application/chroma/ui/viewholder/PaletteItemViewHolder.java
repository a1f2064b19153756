/*
 * Binds a saved palette entry into a product-style row and highlights the row while it is dragged.
 * bind picks one display source in order: an attached product, then a chroma scan, then a web
 * color. applyColor records each displayed color in previousColor. onItemSelected and onItemClear
 * use that color to swap the row background to a contrasting color and back again.
 */
package com.welnemex.application.chroma.ui.viewholder;

import android.text.TextUtils;
import android.view.View;

import com.welnemex.application.chroma.R;
import com.welnemex.application.chroma.datamodel.v2.PaletteItem;
import com.welnemex.application.chroma.datamodel.v2.ProductDetail;
import com.welnemex.application.chroma.ui.listeners.ItemTouchHelperViewHolder;
import com.welnemex.application.chroma.util.AppUtils;

public class PaletteItemViewHolder extends ProductViewHolder implements ItemTouchHelperViewHolder {

    private int previousColor;

    public PaletteItemViewHolder(View itemView) {
        super(itemView);
    }

    //given response from Chroma DB, set text and color of new swatch
    private void bind(ProductDetail response) {
        // Each setAttributeText call starts one past the index the previous call returned, so the
        // name, code and library lines take successive attributes.
        int position = AppUtils.setAttributeText(txtSwatchName, response.getAttributes(), 0);
        position = AppUtils.setAttributeText(txtSwatchCode, response.getAttributes(), position + 1);
        AppUtils.setAttributeText(txtLibraryName, response.getAttributes(), position + 1);
        applyColor(response.toColor());
        response.loadAndAttachImageThumbnail(imgProduct);
    }


    public void bind(PaletteItem color) {
        // The color is applied before the branch, so an entry matching no branch still shows its
        // color while its text views keep what they held before.
        applyColor(color.toColor());

        if(color.hasProduct()) {
            bind(color.getProduct());
        }
        else if(color.hasChromaReading()) {
            txtSwatchName.setText(R.string.scan);
            // Non-empty notes take the place of the hex code, for both scans and web colors.
            txtSwatchCode.setText(!TextUtils.isEmpty(color.getNotes()) ? color.getNotes() : color.toHexCode());
            txtLibraryName.setText("");
        }
        else if(color.hasWebColor())
        {
            txtSwatchName.setText(R.string.color);
            txtSwatchCode.setText(!TextUtils.isEmpty(color.getNotes()) ? color.getNotes() : color.toHexCode());
            txtLibraryName.setText("");
        }
    }

    @Override
    public void onItemSelected() {
        int contrastColor = AppUtils.getContrastingColor(previousColor);
        itemView.setBackgroundColor(contrastColor);
    }

    @Override
    public void onItemClear() {
        itemView.setBackgroundColor(previousColor);
    }

    @Override
    protected void applyColor(int displayColor) {
        super.applyColor(displayColor);
        previousColor = displayColor;
    }
}
