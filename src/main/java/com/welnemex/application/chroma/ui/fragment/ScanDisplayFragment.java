/*
 * Shows one scanned or entered color and lets the user save it into a palette. The ColorInputEvent
 * travels in the fragment's arguments: newInstance stores it, and getColorInputEvent reads it back
 * whenever it is needed. On each resume, updateUI fills the Lab, RGB and hex texts and the swatch.
 * The save button opens a dialog listing the cached palettes through PaletteAdapter. Tapping a row
 * calls onPaletteClick, which saves the event into that palette and closes the dialog held in
 * mDialog.
 */
package com.welnemex.application.chroma.ui.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.welnemex.application.chroma.R;
import com.welnemex.application.chroma.datamodel.events.ColorInputEvent;
import com.welnemex.application.chroma.datamodel.v2.AppDatabase;
import com.welnemex.application.chroma.datamodel.v2.Palette;
import com.welnemex.application.chroma.datamodel.v2.PaletteItem;
import com.welnemex.application.chroma.ui.CircleView;
import com.welnemex.application.chroma.util.GlideApplicationModule;
import com.welnemex.color.ColorConverter;

import java.util.List;
import java.util.Locale;

public class ScanDisplayFragment extends Fragment {
    public static final String TAG = ScanDisplayFragment.class.getSimpleName();
    /**
     * Bundle key that newInstance writes and getColorInputEvent reads; the two must match or the
     * event comes back null.
     */
    public static final String EXTRA_EVENT = "EVENT";

    /**
     * Holds the palette chooser between onSaveClick, which creates it, and onPaletteClick, which
     * dismisses it and resets it to null.
     */
    private MaterialDialog mDialog;

    /**
     * The event must be Parcelable to go into the arguments Bundle, which Android keeps when it
     * recreates the fragment.
     */
    public static ScanDisplayFragment newInstance(ColorInputEvent event) {
        ScanDisplayFragment fragment = new ScanDisplayFragment();
        fragment.setArguments(new Bundle());
        fragment.getArguments().putParcelable(EXTRA_EVENT, event);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_scan_display, container, false);
    }

    @Override
    public void onViewCreated(final View root, Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);
        root.findViewById(R.id.txtSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSaveClick();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing here, not only in onViewCreated, means the texts are filled every time the
        // fragment comes back to the foreground.
        updateUI();
    }

    /**
     * Public so a caller can refresh the display; it does nothing until the view exists, and
     * onResume calls it again later.
     */
    public void updateUI() {
        if (getView() != null) {
            View root = getView();
            ColorInputEvent event = getColorInputEvent();
            // When the event reports that the color input was cleared, no view is touched, so the
            // previously shown values stay.
            if (!event.didClearColorInput()) {
                ((TextView) root.findViewById(R.id.txtLab)).setText(event.toLab().toString());
                // The Lab value is converted to sRGB once, and that one RGB feeds the RGB text,
                // the hex text and the swatch, so all three agree.
                ColorConverter.RGB rgb = event.toLab().toRGB(ColorConverter.RGBSpace.sRGB);
                ((TextView) root.findViewById(R.id.txtRGB)).setText(String.format(Locale.getDefault(),
                        "R: %d, G: %d, B: %d",
                        rgb.getRed(),
                        rgb.getGreen(),
                        rgb.getBlue()
                ));
                ((TextView) root.findViewById(R.id.txtHex)).setText(rgb.toHexString());
                ((CircleView) root.findViewById(R.id.scan_color)).setColor(rgb.getColor());
            }
        }
    }

    /**
     * Saving comes first, then the toast, then the dialog closes; mDialog is reset to null so it
     * only ever refers to an open chooser.
     */
    private void onPaletteClick(Palette palette) {
        getColorInputEvent().save(palette);
        Toast.makeText(getContext(), getString(R.string.formatted_saved_product_in, palette.getName()), Toast.LENGTH_LONG).show();
        mDialog.dismiss();
        mDialog = null;
    }

    private void onSaveClick() {
        // The list comes straight from the database cache, and the dialog's only button carries
        // the cancel label with no callback, so closing it saves nothing.
        mDialog = new MaterialDialog.Builder(getContext())
                .title(R.string.choose_palette_to_save_title)
                .adapter(new PaletteAdapter(AppDatabase.getInstance().getCache().getPalettes()), new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false))
                .positiveText(android.R.string.cancel).show();
    }


    /**
     * Inner class so that row clicks can reach the fragment's onPaletteClick and through it the
     * open dialog.
     */
    private class PaletteAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<Palette> mPalettes;

        public PaletteAdapter(List<Palette> objects) {
            mPalettes = objects;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_palette, parent, false);
            int padding = parent.getResources().getDimensionPixelOffset(R.dimen.activity_vertical_margin);
            // Horizontal padding follows the activity margin while the vertical padding stays at 2
            // pixels, keeping the rows compact.
            convertView.setPadding(padding, 2, padding, 2);
            int color = ContextCompat.getColor(parent.getContext(), R.color.colorPrimary);
            ((TextView) convertView.findViewById(R.id.txtPaletteName)).setTextColor(color);
            ((TextView) convertView.findViewById(R.id.txtPaletteDescription)).setTextColor(color);
            // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass is enough to
            // wrap the row.
            final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(convertView) {};
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read when the click happens, not when the holder is made, so
                    // a recycled row saves into the palette it currently shows.
                    onPaletteClick(mPalettes.get(holder.getAdapterPosition()));
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            Palette palette = mPalettes.get(position);
            ((TextView) holder.itemView.findViewById(R.id.txtPaletteName)).setText(palette.getName());
            // Palettes with null or empty notes show the fallback message instead of a blank
            // description.
            if (!TextUtils.isEmpty(palette.getNotes())) {
                ((TextView) holder.itemView.findViewById(R.id.txtPaletteDescription)).setText(palette.getNotes());
            } else {
                ((TextView) holder.itemView.findViewById(R.id.txtPaletteDescription)).setText(R.string.no_description_found_message);
            }
            // A palette with an image shows that image; otherwise the row is tinted with its first
            // item's color, or gray when the palette has no items.
            PaletteItem paletteImage = AppDatabase.getInstance().getCache().getFirstPaletteImage(palette.getId());
            if (paletteImage != null) {
                GlideApplicationModule.load((ImageView) holder.itemView.findViewById(R.id.imageView1), paletteImage.getUrl());
            } else {
                PaletteItem item = AppDatabase.getInstance().getCache().getFirstPaletteItem(palette);
                int color = item == null ? Color.GRAY : item.toColor();
                holder.itemView.findViewById(R.id.imageView1).setBackgroundColor(color);
            }
        }

        @Override
        public int getItemCount() {
            return mPalettes.size();
        }
    }

    /**
     * Reads the event that newInstance stored; if the fragment was not created through
     * newInstance, there are no arguments to read.
     */
    public ColorInputEvent getColorInputEvent() {
        return getArguments().getParcelable(EXTRA_EVENT);

    }

}
