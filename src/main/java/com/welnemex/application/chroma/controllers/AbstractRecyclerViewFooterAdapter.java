/*
 * Base adapter that keeps a list of items and adds one optional footer row after it. The footer is
 * a ProgressBar shown while a page loads. OnScrollListener decides when the next page is due,
 * calls loadData, and posts a request to show the footer. addItems and resetItems clear the footer
 * and the listener's loading flag, so the listener and adapter share mLoading and mPage.
 * Subclasses supply only the ordinary rows, through onCreateBasicViewHolder and
 * onBindBasicViewHolder.
 */
package com.welnemex.application.chroma.controllers;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter that asks for the next page near the end of the list and shows a progress footer,
 * spanning the whole row, until the page's items arrive.
 */
public abstract class AbstractRecyclerViewFooterAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Negative so it cannot clash with the default type 0 that the ordinary rows get from
     * super.getItemViewType.
     */
    private static final int FOOTER_VIEW_TYPE = -1;

    private final List<T> mItems = new ArrayList<>();
    private OnScrollListener mScrollListener;
    /**
     * When true, getItemCount reports one extra row at index mItems.size().
     */
    private boolean mShowFooter;

    protected abstract VH onCreateBasicViewHolder(ViewGroup parent, int viewType);

    protected abstract void onBindBasicViewHolder(VH holder, int position);

    public T getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public int getItemCount() {
        // Example: 10 items with the footer shown gives 11 rows, the footer at position 10.
        return mItems.size() + (mShowFooter ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // The footer is always the single position just past the last item; without a footer, that
        // position is never asked for.
        return position == mItems.size() ? FOOTER_VIEW_TYPE : super.getItemViewType(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == FOOTER_VIEW_TYPE) {
            ProgressBar progressBar = new ProgressBar(parent.getContext());
            // Full width and wrap height, so the spinner is centred across the row.
            progressBar.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new RecyclerView.ViewHolder(progressBar) {};
        }
        return onCreateBasicViewHolder(parent, viewType);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The unchecked cast is safe only because non-footer holders all come from
        // onCreateBasicViewHolder.
        if (getItemViewType(position) != FOOTER_VIEW_TYPE) {
            onBindBasicViewHolder((VH) holder, position);
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Only grid managers need a span lookup; a linear list already gives the footer a whole
        // row.
        if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            final GridLayoutManager manager = (GridLayoutManager) recyclerView.getLayoutManager();
            manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // Example: with three columns, the footer takes all three spans and each item
                    // takes one.
                    return getItemViewType(position) == FOOTER_VIEW_TYPE ? manager.getSpanCount() : 1;
                }
            });
        }
    }

    /**
     * Appends a page, which also ends its loading.
     */
    @SuppressWarnings("unchecked")
    public void addItems(List<?> items) {
        // The footer is removed before the new items are added, so its removal is notified at the
        // old end position, and the insert range starts where it stood.
        setFooterShown(false);
        int start = mItems.size();
        mItems.addAll((List<T>) items);
        // Example: 20 items plus 10 new ones notifies an insert of 10 starting at 20.
        notifyItemRangeInserted(start, items.size());
        if (mScrollListener != null) {
            // Clearing the flag lets the next scroll near the end request the following page.
            mScrollListener.mLoading = false;
        }
    }

    /**
     * Replaces the items and starts paging again from the first page.
     */
    @SuppressWarnings("unchecked")
    public void resetItems(List<?> items) {
        // Set directly rather than through setFooterShown, because notifyDataSetChanged below
        // refreshes every row anyway.
        mShowFooter = false;
        mItems.clear();
        mItems.addAll((List<T>) items);
        if (mScrollListener != null) {
            mScrollListener.mLoading = false;
            // Resetting to 0 makes the next loadData ask for page 1 again.
            mScrollListener.mPage = 0;
        }
        notifyDataSetChanged();
    }

    public void removeItem(T item) {
        // indexOf uses equals, so only the first matching item is removed; an item not in the list
        // changes nothing.
        int position = mItems.indexOf(item);
        if (position >= 0) {
            mItems.remove(position);
            notifyItemRemoved(position);
        }
    }

    public OnScrollListener getScrollListener() {
        return mScrollListener;
    }

    public void setOnSrollListener(OnScrollListener scrollListener) {
        mScrollListener = scrollListener;
    }

    private void setFooterShown(boolean show) {
        // Notifies only on a real change, so repeated calls do not insert or remove the footer
        // twice.
        if (mShowFooter != show) {
            mShowFooter = show;
            if (show) {
                notifyItemInserted(mItems.size());
            } else {
                notifyItemRemoved(mItems.size());
            }
        }
    }

    public interface OnLoadMoreDataListener {
        void loadData(int page);
    }

    /**
     * Once the last visible item comes within five of the end while scrolling down, asks for the
     * next page (1, 2, ...) and waits for addItems or resetItems before asking again.
     */
    public static class OnScrollListener extends RecyclerView.OnScrollListener {

        /**
         * Example: with 20 rows and the last visible at position 15, 15 + 5 >= 20 starts a load;
         * at position 14 it does not.
         */
        private static final int VISIBLE_THRESHOLD = 5;

        private final OnLoadMoreDataListener mListener;
        private final LinearLayoutManager mLayoutManager;
        private boolean mLoading;
        private int mPage;

        public OnScrollListener(OnLoadMoreDataListener listener, LinearLayoutManager layoutManager) {
            mListener = listener;
            mLayoutManager = layoutManager;
        }

        @Override
        public void onScrolled(final RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            int itemCount = mLayoutManager.getItemCount();
            // dy > 0 limits loads to downward scrolls; itemCount > 0 stops an empty list from
            // asking for a page.
            if (!mLoading && dy > 0 && itemCount > 0
                    && mLayoutManager.findLastVisibleItemPosition() + VISIBLE_THRESHOLD >= itemCount) {
                mLoading = true;
                // Posted because RecyclerView rejects adapter notifications made inside a scroll
                // callback. It is checked again on run, so a page that arrived synchronously in
                // loadData does not bring the footer back.
                recyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mLoading && recyclerView.getAdapter() instanceof AbstractRecyclerViewFooterAdapter) {
                            ((AbstractRecyclerViewFooterAdapter) recyclerView.getAdapter()).setFooterShown(true);
                        }
                    }
                });
                // The page is raised before the call, so the first request after a reset asks for
                // page 1.
                mListener.loadData(++mPage);
            }
        }
    }
}
