/*
 * Lists saved favorite filters from the database cache and lets the user apply, delete or queue a
 * filter for offline download. The adapter is the ProductDownloaderService listener only between
 * onResume and onPause, so download progress refreshes rows while the screen is visible. Filters
 * are identified to the downloader by hashCode, both when queued and when onChange reports a
 * change.
 */
package com.welnemex.application.chroma.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welnemex.application.chroma.R;
import com.welnemex.application.chroma.controllers.ProductDownloaderService;
import com.welnemex.application.chroma.datamodel.preference.GeneralAppPreferences;
import com.welnemex.application.chroma.datamodel.v2.AppDatabase;
import com.welnemex.application.chroma.datamodel.v2.FavoriteFilter;
import com.welnemex.application.chroma.ui.viewholder.FavoriteFilterViewHolder;
import com.welnemex.application.chroma.util.AppUtils;

import java.util.List;

public class FavoriteFilterFragment extends RecyclerViewFragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The empty message is decided once, at view creation. Deleting the last row later does
        // not bring it back.
        if (AppDatabase.getInstance().getCache().getFavoriteFilters().size() == 0) {
            showLoadingView(true, false, getString(R.string.no_saved_favorite_filters));
        }
        RecyclerView rView = (RecyclerView)view.findViewById(R.id.recyclerView);
        rView.setAdapter(new Adapter());
        rView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
    }

    @Override
    public void onResume() {
        super.onResume();
        // The cast works because the adapter set in onViewCreated implements the downloader's
        // Listener.
        ProductDownloaderService.getInstance().setListener((ProductDownloaderService.Listener) ((RecyclerView)getView().findViewById(R.id.recyclerView)).getAdapter());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing the listener stops change callbacks from reaching this adapter while paused.
        ProductDownloaderService.getInstance().setListener(null);
    }

    private static final class Adapter extends RecyclerView.Adapter<FavoriteFilterViewHolder> implements ProductDownloaderService.Listener {
        private final List<FavoriteFilter>         mItems;

        public Adapter() {
            // The list is read once, at construction. Afterwards rows change only through the
            // delete click here and the refreshes from onChange.
            mItems = AppDatabase.getInstance().getCache().getFavoriteFilters();
        }

        private FavoriteFilter getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public FavoriteFilterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            FavoriteFilterViewHolder holder = new FavoriteFilterViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_favorite_filter, parent, false));
            int px = AppUtils.dpToPx(5);
            ((RecyclerView.LayoutParams)holder.itemView.getLayoutParams()).setMargins(px, px, px, px);
            return holder;
        }

        @Override
        public void onBindViewHolder(FavoriteFilterViewHolder holder, int position) {
            FavoriteFilter filter = getItem(position);
            holder.updateDisplayText(filter);
            // Maps the filter state to row controls. QUEUED shows an indeterminate spinner with no
            // buttons. DOWNLOADING shows progress. DOWNLOADED offers delete and a device icon. Any
            // other state only hides the download image.
            switch (filter.getState()) {
                case FavoriteFilter.DOWNLOADABLE:
                    holder.getDeleteImage().setVisibility(View.VISIBLE);
                    holder.getProgressBar().setVisibility(View.GONE);
                    holder.getDownloadImage().setImageResource(R.drawable.ic_download_light_24dp);
                    holder.getDownloadImage().setVisibility(View.VISIBLE);
                    break;
                case FavoriteFilter.QUEUED:
                    holder.getDeleteImage().setVisibility(View.GONE);
                    holder.getDownloadImage().setVisibility(View.GONE);
                    holder.showIndeterminateProgress();
                    break;
                case FavoriteFilter.DOWNLOADING:
                    holder.getProgressBar().setVisibility(View.VISIBLE);
                    holder.getDownloadImage().setVisibility(View.GONE);
                    holder.getDeleteImage().setVisibility(View.GONE);
                    // A determinate bar on a 0 to 100 scale is used only when offline products
                    // exist; for example, a progress of 37 fills 37%. Otherwise the bar keeps its
                    // previous mode.
                    if (filter.getOfflineProductCount() > 0) {
                        holder.getProgressBar().setIndeterminate(false);
                        holder.getProgressBar().setMax(100);
                        holder.getProgressBar().setProgress(filter.getDownloadProgress());
                    }
                    break;
                case FavoriteFilter.DOWNLOADED:
                    holder.getDeleteImage().setVisibility(View.VISIBLE);
                    holder.getDownloadImage().setVisibility(View.VISIBLE);
                    holder.getDownloadImage().setImageResource(R.drawable.ic_download_device);
                    holder.getProgressBar().setVisibility(View.GONE);
                    break;
                default:
                    holder.getDownloadImage().setVisibility(View.GONE);
                    break;
            }
        }

        @Override
        public void onViewAttachedToWindow(final FavoriteFilterViewHolder holder) {
            super.onViewAttachedToWindow(holder);
            // Applies the tapped filter to the current search criteria and pops the back stack to
            // return to the previous screen.
            holder.itemView.findViewById(R.id.container).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) {
                        return;
                    }
                    FavoriteFilter filter = mItems.get(holder.getAdapterPosition());
                    GeneralAppPreferences.getInstance().getSearchCriteria().setFilter(filter.getFilterables().copy());
                    ((FragmentActivity)v.getContext()).getSupportFragmentManager().popBackStack();
                }
            });
            holder.getDeleteImage().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int  position = holder.getAdapterPosition();
                    // A row already being removed has no position and is left alone.
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    // The filter is deleted, the removal is notified, and then the entry is
                    // dropped from the list. All three steps use the same position.
                    getItem(position).delete();
                    notifyItemRemoved(position);
                    mItems.remove(position);
                }
            });
            holder.getDownloadImage().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = holder.getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    FavoriteFilter filter = mItems.get(position);
                    // Only DOWNLOADABLE filters are queued; tapping a DOWNLOADED filter does
                    // nothing. The button hides and a spinner shows immediately, before the
                    // service reports any change.
                    if (filter.getState() == FavoriteFilter.DOWNLOADABLE) {
                        ProductDownloaderService.getInstance().queueFilter(filter.hashCode());
                        v.setVisibility(View.GONE);
                        holder.showIndeterminateProgress();
                    }
                }
            });
        }

        @Override
        public void onViewDetachedFromWindow(FavoriteFilterViewHolder holder) {
            super.onViewDetachedFromWindow(holder);
            holder.getDeleteImage().setOnClickListener(null);
            holder.itemView.findViewById(R.id.container).setOnClickListener(null);
            holder.getDownloadImage().setOnClickListener(null);
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        /**
         * Finds the first row whose filter hashCode matches and refreshes only that row. An
         * unknown id changes nothing.
         */
        @Override
        public void onChange(int filterId) {
            for (int i = 0; i < mItems.size(); i++) {
                if (mItems.get(i).hashCode() == filterId) {
                    notifyItemChanged(i);
                    break;
                }
            }
        }
    }
}
