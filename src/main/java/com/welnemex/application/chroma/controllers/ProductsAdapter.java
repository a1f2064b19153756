/*
 * Recycler adapter that lists product summaries, inflating a layout chosen by the caller. It fills
 * itself from search-result events that EventBus delivers on the main thread, with footer handling
 * inherited from the base adapter.
 */
package com.welnemex.application.chroma.controllers;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welnemex.application.chroma.R;
import com.welnemex.application.chroma.datamodel.preference.GeneralAppPreferences;
import com.welnemex.application.chroma.datamodel.v2.ProductSummary;
import com.welnemex.application.chroma.datamodel.web.ProductSearchResultEvent;
import com.welnemex.application.chroma.ui.viewholder.ProductViewHolder;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ProductsAdapter extends AbstractRecyclerViewFooterAdapter<ProductSummary, ProductViewHolder> {

    private int layoutResId;

    public ProductsAdapter(int layoutId) {
        super();
        layoutResId = layoutId;
    }

    @Override
    protected void onBindBasicViewHolder(ProductViewHolder holder, int position) {
        // The display mode is read from preferences on every bind, so a change applies to each row
        // as it is rebound.
        holder.bind(getItem(position), GeneralAppPreferences.getInstance().getProductDisplay());
    }

    @Override
    protected ProductViewHolder onCreateBasicViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View item = inflater.inflate(layoutResId, parent, false);
        // Stores the parent RecyclerView on the row under R.id.content so the holder can reach it.
        item.setTag(R.id.content, parent);
        return new ProductViewHolder(item);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        // Footer rows are not ProductViewHolder instances, so only product rows get recycle().
        if (holder instanceof ProductViewHolder)
            ((ProductViewHolder) holder).recycle();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ProductSearchResultEvent event) {
        // A fresh product search replaces the list. A refresh, or any other result event such as a
        // later page, appends to it.
        if (event.isProductSearch() && !event.isRefreshingProductSearch()) {
            resetItems(event.getProducts());
        } else {
            addItems(event.getProducts());
        }
    }
}
