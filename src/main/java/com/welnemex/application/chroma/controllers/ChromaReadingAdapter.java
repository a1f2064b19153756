/*
 * Binds a list of ChromaReading items into rows that show a colour circle, its hex code and a
 * relative creation time, and forwards taps and long presses to one optional listener. Inflation
 * and binding come in through the basic view holder hooks of the footer adapter base class, which
 * also supplies getItem.
 */
package com.welnemex.application.chroma.controllers;

import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welnemex.application.chroma.R;
import com.welnemex.application.chroma.datamodel.ChromaReading;
import com.welnemex.application.chroma.ui.CircleView;
import com.welnemex.color.ColorConverter;

public class ChromaReadingAdapter extends
        AbstractRecyclerViewFooterAdapter<ChromaReading, ChromaReadingAdapter.ViewHolder> {
    private OnClickListener mOnClickListener;

    @Override
    protected void onBindBasicViewHolder(final ViewHolder holder, int position) {
        holder.updateView(getItem(position));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnClickListener != null) {
                    // The reading is looked up again from getAdapterPosition when the tap happens
                    // rather than captured at bind time, so a row that has moved since binding
                    // reports its current reading.
                    ChromaReading reading = getItem(holder.getAdapterPosition());
                    mOnClickListener.onClick(reading);
                }
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (mOnClickListener != null) {
                    ChromaReading reading = getItem(holder.getAdapterPosition());
                    mOnClickListener.onLongClick(reading);
                }
                // Returns true even with no listener, so a long press is always consumed and does
                // not also fire the tap.
                return true;
            }
        });
    }

    @Override
    protected ViewHolder onCreateBasicViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext().getApplicationContext())
                .inflate(R.layout.listitem_scan, parent, false));
    }

    public void setOnClickListener(OnClickListener onClickListener) {
        this.mOnClickListener = onClickListener;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final CircleView circleView;
        private final TextView txtHex;
        private final TextView txtDate;

        public ViewHolder(View itemView) {
            super(itemView);
            circleView = (CircleView) itemView.findViewById(R.id.scan);
            txtHex = (TextView) itemView.findViewById(R.id.txtHex);
            txtDate = (TextView) itemView.findViewById(R.id.txtDate);
        }

        public void updateView(ChromaReading chromaReading) {
            // One RGB conversion feeds both the hex text and the circle colour, so the two always
            // agree.
            ColorConverter.RGB rgb = chromaReading.toRGB();
            txtHex.setText(rgb.toHexString());
            // Gives a span relative to now, e.g. a reading created two hours earlier shows as
            // roughly "2 hours ago".
            txtDate.setText(DateUtils.getRelativeTimeSpanString(itemView.getContext(),
                    chromaReading.getLocallyCreatedAt().getTime()));
            circleView.setColor(rgb.getColor());
        }
    }

    public interface OnClickListener {
        void onClick(ChromaReading chromaReading);

        void onLongClick(ChromaReading chromaReading);
    }
}
