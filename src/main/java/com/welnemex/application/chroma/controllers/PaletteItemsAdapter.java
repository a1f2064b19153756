/*
 * Shows a palette's items in a RecyclerView as either colour tiles or photo tiles, chosen per item
 * by hasImage, and supports drag reordering and swipe removal through ItemTouchHelperAdapter. The
 * adapter keeps its own copy of the items: reset reloads it and sorts it by display order, while
 * add appends at the end. Reordering swaps displayOrder values between neighbours and saves each
 * item it touches, so the stored order follows the on-screen order. Taps go to the detail
 * listener, and long presses start a drag when a drag listener was given.
 */
package com.welnemex.application.chroma.controllers;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welnemex.application.chroma.R;
import com.welnemex.application.chroma.datamodel.v2.PaletteItem;
import com.welnemex.application.chroma.ui.DynamicImageView;
import com.welnemex.application.chroma.ui.listeners.ItemTouchHelperAdapter;
import com.welnemex.application.chroma.ui.listeners.OnStartDragListener;
import com.welnemex.application.chroma.ui.viewholder.PaletteItemViewHolder;
import com.welnemex.application.chroma.util.GlideApplicationModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PaletteItemsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ItemTouchHelperAdapter {
    public static final int PALETTE_COLOR_ITEM_TYPE = 1;
    public static final int PALETTE_IMAGE_ITEM_TYPE = 2;

    private final OnPaletteDetailClickListener mListener;
    private final Context mContext;
    private final List<PaletteItem> mItems;
    private OnStartDragListener mOnDragStartListener;
    /**
     * Layout for colour tiles; set it before tiles are created, since existing holders keep the
     * layout they were inflated with.
     */
    private int productLayoutId = R.layout.listitem_palette_item_square;

    public PaletteItemsAdapter(Context context, OnPaletteDetailClickListener listener, List<PaletteItem> items, OnStartDragListener dragListener) {
        super();
        this.mListener = listener;
        this.mContext = context;
        this.mOnDragStartListener = dragListener;
        // Copied, so later changes to the caller's list don't reach the adapter; unlike reset,
        // this keeps the given order.
        this.mItems = new ArrayList<>(items);
    }

    public void setLayoutId(int layoutId) {
        this.productLayoutId = layoutId;
    }

    /**
     * Appends without sorting, so the new item shows last whatever its display order is.
     */
    public void add(PaletteItem item) {
        int index = mItems.size();
        mItems.add(item);
        notifyItemInserted(index);
    }

    public void reset(List<PaletteItem> items) {
        mItems.clear();
        mItems.addAll(items);
        Collections.sort(mItems, new Comparator<PaletteItem>() {
            @Override
            public int compare(PaletteItem lhs, PaletteItem rhs) {
                return Double.compare(lhs.getDisplayOrder(), rhs.getDisplayOrder());
            }
        });
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        LayoutInflater inflater = LayoutInflater.from(mContext);
        switch (viewType) {
            case PALETTE_COLOR_ITEM_TYPE:
                View v = inflater.inflate(productLayoutId, parent, false);
                // Each tile takes an equal share of the screen width, e.g. 1080 px with 3 columns
                // gives 360 px tiles.
                v.getLayoutParams().width = mContext.getResources().getDisplayMetrics().widthPixels
                        / mContext.getResources().getInteger(R.integer.color_browser_column_count);
                PaletteItemViewHolder colorHolder = new PaletteItemViewHolder(v);
                colorHolder.getProductImage().setLayoutType(0);
                holder = colorHolder;
                break;
            case PALETTE_IMAGE_ITEM_TYPE:
            // Unknown view types fall through to the image layout.
            default:
                View view = inflater.inflate(R.layout.rounded_image_view, parent, false);
                View imageView = view.findViewById(R.id.imageView1);
                imageView.getLayoutParams().width =
                        mContext.getResources().getDisplayMetrics().widthPixels /
                                mContext.getResources().getInteger(R.integer.color_browser_column_count);
                holder = new ImageViewHolder(view);
                break;
        }
        // The holder is captured for the listeners below, which read its current position when the
        // event happens.
        final RecyclerView.ViewHolder clickHolder = holder;
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tile being removed or rebound has no position until the next layout.
                if (clickHolder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
                PaletteItem item = mItems.get(clickHolder.getAdapterPosition());
                mListener.onPaletteItemClicked(item);
            }
        });
        // Image tiles keep this long-press handler, which returns false; colour tiles have it
        // replaced at bind time.
        if (mOnDragStartListener != null) {
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    mOnDragStartListener.onStartDrag(clickHolder);
                    return false;
                }
            });
        }
        return holder;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        switch (getItemViewType(position)) {
            case PALETTE_IMAGE_ITEM_TYPE:
                onImageBindViewHolder((ImageViewHolder) holder, position);
                break;
            case PALETTE_COLOR_ITEM_TYPE:
                onPaletteItemBindViewHolder((PaletteItemViewHolder) holder, position);
                break;
        }
    }

    private void onImageBindViewHolder(ImageViewHolder holder, int position) {
        PaletteItem item = mItems.get(position);
        String url;
        // A photo not uploaded yet shows its local file.
        if (item.getUrl() != null) {
            url = item.getUrl();
        } else {
            // Requires the image object to hold a localFileName string whenever the item has no
            // URL.
            url = item.getImage().get("localFileName").getAsString();
        }
        GlideApplicationModule.load(holder.imageView, url);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        // Only colour holders are released here.
        if (holder instanceof PaletteItemViewHolder) {
            ((PaletteItemViewHolder) holder).recycle();
        }
    }

    private void onPaletteItemBindViewHolder(final PaletteItemViewHolder holder, int position) {
        final PaletteItem paletteColor = mItems.get(position);
        holder.bind(paletteColor);
        // Replaces the long-press handler set at creation with one that returns true, so the press
        // is consumed even without a drag listener.
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (mOnDragStartListener != null) {
                    mOnDragStartListener.onStartDrag(holder);
                }
                return true;
            }
        });
    }

    @Override
    public int getItemViewType(int position) {
        PaletteItem item = mItems.get(position);
        // The image check wins: an item shows as a photo tile whenever hasImage is true.
        if (item.hasImage()) {
            return PALETTE_IMAGE_ITEM_TYPE;
        } else {
            return PALETTE_COLOR_ITEM_TYPE;
        }
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        // Moves the item one step at a time, swapping display orders and list places with each
        // neighbour it passes. Example: orders A1, B2, C3 moving from 0 to 2: first A takes 2 and
        // B takes 1, giving B1 A2 C3; then A takes 3 and C takes 2, giving B1 C2 A3, so the orders
        // stay ascending. Both items of every swap are saved, so a long drag saves once per step.
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                double currentOrder = mItems.get(i).getDisplayOrder();
                double nextOrder = mItems.get(i + 1).getDisplayOrder();
                Log.d("Inspire", String.format("Swapping Order %.2f with %.2f", currentOrder, nextOrder));
                mItems.get(i).setDisplayOrder(nextOrder);
                mItems.get(i + 1).setDisplayOrder(currentOrder);
                Collections.swap(mItems, i, i + 1);
                mItems.get(i).save();
                mItems.get(i + 1).save();
            }
        } else {
            // Same stepping toward the front, swapping with the item before each time.
            for (int i = fromPosition; i > toPosition; i--) {
                double currentOrder = mItems.get(i).getDisplayOrder();
                double nextOrder = mItems.get(i - 1).getDisplayOrder();
                Log.d("Inspire", String.format("Swapping Order %.2f with %.2f", currentOrder, nextOrder));
                mItems.get(i).setDisplayOrder(nextOrder);
                mItems.get(i - 1).setDisplayOrder(currentOrder);
                Collections.swap(mItems, i, i - 1);
                mItems.get(i).save();
                mItems.get(i - 1).save();
            }
        }

        // One move notification covers the whole shift, because the list ends with just the one
        // item relocated.
        notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public void onItemDismiss(int position) {
        // Only the adapter's list changes here; no save or delete is called.
        mItems.remove(position);
        notifyItemRemoved(position);
    }


    private static class ImageViewHolder extends RecyclerView.ViewHolder {
        private final DynamicImageView imageView;

        public ImageViewHolder(View itemView) {
            super(itemView);
            imageView = (DynamicImageView) itemView.findViewById(R.id.imageView1);
            imageView.setLayoutType(0);
        }
    }
}
