/*
 * Lists one row per coordinating colour technique, and fills each row with equal-width swatches
 * that CoordinatingColorTechnique derives from the current base colour. Tapping a swatch reports a
 * Colorable to the listener. Technique 0 yields the base Colorable itself, and any other technique
 * yields a new IntegerColorable of the swatch colour. setPreviewColor swaps the base colour,
 * resets the selection to technique 0 and rebinds every row.
 */
package com.welnemex.application.chroma.controllers;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.welnemex.application.chroma.R;
import com.welnemex.application.chroma.datamodel.v2.Colorable;
import com.welnemex.application.chroma.datamodel.v2.IntegerColorable;
import com.welnemex.application.chroma.util.AppUtils;
import com.welnemex.color.CoordinatingColorTechnique;

import java.util.ArrayList;
import java.util.List;

public class CoordinatingColorsAdapter extends RecyclerView.Adapter<CoordinatingColorsAdapter.Holder> {
    private final List<Integer> mItems;

    /**
     * Technique whose swatches get a check mark; the code here only ever sets it to 0.
     */
    private int mSelectedTechnique = 0;

    private Colorable mBaseColorable;
    private OnItemSelectedListener mListener;

    public CoordinatingColorsAdapter(Colorable baseColorable) {
        this.mBaseColorable = baseColorable;
        // Copied once, so the row count and order stay fixed for the adapter's life.
        this.mItems = new ArrayList<>(CoordinatingColorTechnique.types());
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context appContext = parent.getContext().getApplicationContext();
        return new Holder(LayoutInflater.from(appContext).inflate(R.layout.listitem_match_technique, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        Integer matchType = mItems.get(position);
        createColorPreviews(holder, matchType);
    }

    private void createColorPreviews(final Holder holder, final Integer matchType) {
        // Rows are recycled, so swatches from an earlier binding are cleared before the new ones
        // are added.
        holder.previewContainer.removeAllViews();
        int[] colors = CoordinatingColorTechnique.similarColors(matchType, mBaseColorable.toColor());
        // Zero width with weight 1 shares the row equally, e.g. four swatches each take a quarter
        // of the width less their 2 dp margins; one params object is reused for every swatch in
        // the row.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.f);
        int margin = AppUtils.dpToPx(2);
        lp.setMargins(margin, margin, margin, margin);
        for (int color : colors) {
            ImageView currentView = new AppCompatImageView(holder.itemView.getContext());
            currentView.setLayoutParams(lp);
            currentView.setBackgroundColor(color);
            // The tag carries the technique to the click handler, which unboxes it back to an int.
            currentView.setTag(matchType);
            if (matchType.equals(mSelectedTechnique)) {
                currentView.setImageResource(R.drawable.ic_check_dark_24dp);
                // Tints the check with a colour that contrasts with the swatch, so the mark stays
                // visible on light and dark swatches.
                currentView.setColorFilter(
                        AppUtils.getContrastingColor(color));
            } else {
                currentView.setImageDrawable(null);
            }
            currentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int matchType = (int) view.getTag();
                    // setBackgroundColor gave the view a ColorDrawable, so the swatch colour is
                    // read back from it instead of being captured.
                    int color = ((ColorDrawable) view.getBackground()).getColor();
                    if (mListener != null) {
                        if (matchType == 0) {
                            mListener.onColorSelected(CoordinatingColorsAdapter.this, mBaseColorable);
                        } else {
                            mListener.onColorSelected(CoordinatingColorsAdapter.this, new IntegerColorable(color));
                        }
                    }
                }
            });
            holder.previewContainer.addView(currentView);
        }
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.mListener = listener;
    }

    public void setPreviewColor(Colorable baseColorable) {
        this.mBaseColorable = baseColorable;
        mSelectedTechnique = 0;
        notifyDataSetChanged();
    }

    static class Holder extends RecyclerView.ViewHolder {
        private final LinearLayout previewContainer;

        Holder(View view) {
            super(view);
            this.previewContainer = (LinearLayout) view.findViewById(R.id.colorPreviewContainer);
        }
    }

    public interface OnItemSelectedListener {
        void onColorSelected(CoordinatingColorsAdapter adapter, Colorable coordinatingColor);
    }
}
