/*
 * Lists past color readings from the database in a grid, loading them in pages of 250 as the user
 * scrolls. onViewCreated sets up the adapter and scroll listener and asks for the first page.
 * Every page arrives through onListQueryResult, which appends it to mAdapter. A tap posts the
 * reading as a ColorInputEvent on the EventBus and goes back. A long press offers to delete the
 * reading. onDestroyView detaches the adapter and sets it to null, which makes late query results
 * a no-op.
 */
package com.welnemex.application.chroma.ui.fragment;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.raizlabs.android.dbflow.structure.database.transaction.QueryTransaction;
import com.welnemex.application.chroma.R;
import com.welnemex.application.chroma.controllers.AbstractRecyclerViewFooterAdapter;
import com.welnemex.application.chroma.controllers.AnalyticsManager;
import com.welnemex.application.chroma.controllers.ChromaReadingAdapter;
import com.welnemex.application.chroma.datamodel.ChromaReading;
import com.welnemex.application.chroma.datamodel.events.ColorInputEvent;
import com.welnemex.application.chroma.datamodel.v2.AppDatabase;
import com.welnemex.application.chroma.ui.CustomFLoatingActionMenu;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class ScanHistoryFragment extends RecyclerViewFragment implements QueryTransaction.QueryResultListCallback<ChromaReading>, AbstractRecyclerViewFooterAdapter.OnLoadMoreDataListener, ChromaReadingAdapter.OnClickListener {
    /**
     * Created in onViewCreated and set to null in onDestroyView; onResume and onListQueryResult
     * read it, and only the latter checks it for null.
     */
    private ChromaReadingAdapter mAdapter;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_scan_history;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Expects the root view to contain a fab_menu of type CustomFLoatingActionMenu, which is
        // hidden while this list is shown.
        if (container != null && container.getRootView() != null)
            ((CustomFLoatingActionMenu) container.getRootView().findViewById(R.id.fab_menu)).beGone(true);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The grid uses twice as many spans as the column-count resource, so a value of 3 gives 6
        // spans.
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.color_browser_column_count) * 2, LinearLayoutManager.VERTICAL, false);
        RecyclerView rv = ((RecyclerView) view.findViewById(R.id.recyclerView));
        rv.setLayoutManager(layoutManager);
        mAdapter = new ChromaReadingAdapter();
        mAdapter.setOnClickListener(this);
        // The same scroll listener is added to the RecyclerView and handed to the adapter, which
        // lets onDestroyView find it again through getScrollListener to remove it.
        AbstractRecyclerViewFooterAdapter.OnScrollListener scrollListener = new AbstractRecyclerViewFooterAdapter.OnScrollListener(this, layoutManager);
        rv.addOnScrollListener(scrollListener);
        mAdapter.setOnSrollListener(scrollListener);
        view.findViewById(R.id.im_help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHelpDialog();
            }
        });
        ((RecyclerView) view.findViewById(R.id.recyclerView)).setAdapter(mAdapter);

        // First page, offsets 0 to 249; the result comes back asynchronously in onListQueryResult.
        AppDatabase.getInstance().selectChromaReadingsAsync(0, 250, this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getRecyclerView().setAdapter(null);
        // This must run before mAdapter is set to null, because the listener is reached through
        // the adapter.
        getRecyclerView().removeOnScrollListener(mAdapter.getScrollListener());
        mAdapter.setOnSrollListener(null);
        mAdapter = null;
    }

    private void showHelpDialog() {
        new MaterialDialog.Builder(getContext())
                .title(R.string.scan_history_help_title)
                .content(R.string.scan_history_help_content)
                .positiveText(android.R.string.ok)
                .show();

    }

    @Override
    public void onResume() {
        super.onResume();
        // No rows yet means either nothing is stored or the first page is still loading; in both
        // cases the empty message shows until onListQueryResult hides it.
        if (mAdapter.getItemCount() == 0) {
            showLoadingView(true, false, getString(R.string.no_scan_history));
        } else {
            showLoadingView(false, false, null);
        }
    }

    /**
     * Deletion only marks the reading as deleted and saves it asynchronously; the row leaves the
     * adapter at once, without waiting for the save.
     */
    @Override
    public void onLongClick(final ChromaReading reading) {
        new MaterialDialog.Builder(getContext())
                .title(R.string.confirm_scan_deletion_title)
                .content(R.string.confirm_scan_deletion_message)
                .positiveText(R.string.delete)
                .negativeText(android.R.string.cancel)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        reading.setDeleted(true);
                        reading.async().save();
                        mAdapter.removeItem(reading);
                    }
                }).show();
    }

    @Override
    public void onClick(ChromaReading reading) {
        AnalyticsManager.getInstance(getContext().getApplicationContext()).log("Chroma Reading Clicked", reading);
        // The third argument is passed as false for every reading sent from the history.
        EventBus.getDefault().post(new ColorInputEvent(reading, ColorInputEvent.SCAN_TYPE_COLOR, false));
        // Going back is skipped once the view is gone.
        if (getView() != null)
            getActivity().onBackPressed();
    }

    @Override
    public void loadData(int page) {
        // Skips the pages already shown, for example page 2 gives 500 and 250.
        AppDatabase.getInstance().selectChromaReadingsAsync(page * 250, 250, this);

    }

    @Override
    public void onListQueryResult(QueryTransaction transaction, List<ChromaReading> tResult) {
        // A null result, or one arriving after the view is gone, changes nothing; an empty one
        // only ends the page's loading, so the empty message stays.
        if (tResult != null && mAdapter != null) {
            if (tResult.size() != 0 && mAdapter.getItemCount() == 0)
                showLoadingView(false, false, null);
            // The double cast through List<?> is needed because Java does not allow casting
            // List<ChromaReading> directly to the List<Object> that addItems takes.
            mAdapter.addItems((List<Object>) (List<?>) tResult);
        }
    }
}
