/*
 * Shows product search results in a RecyclerView as a grid or a one-column list, with searches
 * sent through SearchManager and results arriving as EventBus events. The fragment and its adapter
 * are registered on the bus in onAttach and unregistered in onDetach, so events are handled while
 * attached. On resume it repeats the color search taken from an open ScanDisplayFragment or the
 * last color event, or else runs a search with the stored criteria from the first result.
 * Scrolling requests further pages of 250, a pinch changes the grid's column count, and a menu
 * action switches grid and list and stores the choice in preferences.
 */
package com.welnemex.application.chroma.ui.fragment;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.os.Bundle;
import android.support.graphics.drawable.AnimatedVectorDrawableCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.welnemex.application.chroma.ChromaApplication;
import com.welnemex.application.chroma.R;
import com.welnemex.application.chroma.activity.MainActivity;
import com.welnemex.application.chroma.controllers.AbstractRecyclerViewFooterAdapter;
import com.welnemex.application.chroma.controllers.AnalyticsManager;
import com.welnemex.application.chroma.controllers.ProductsAdapter;
import com.welnemex.application.chroma.datamodel.events.ColorInputEvent;
import com.welnemex.application.chroma.datamodel.events.ProductSearchStartEvent;
import com.welnemex.application.chroma.datamodel.events.WebFailureEvent;
import com.welnemex.application.chroma.datamodel.preference.AppPreferences;
import com.welnemex.application.chroma.datamodel.preference.GeneralAppPreferences;
import com.welnemex.application.chroma.datamodel.web.ProductSearchResultEvent;
import com.welnemex.application.chroma.datamodel.web.SearchBody;
import com.welnemex.application.chroma.datamodel.web.SearchManager;
import com.welnemex.application.chroma.ui.BottomSheetActivity;
import com.welnemex.application.chroma.util.ActivityUtils;
import com.welnemex.application.chroma.util.AppUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ColorBrowserFragment extends RecyclerViewFragment
{
    /**
     * Shared preferences holding the search criteria, the display mode and the token sent with
     * every search.
     */
    private AppPreferences mPrefs;

    private SearchManager mSearchManager;

    /**
     * Created in onAttach and registered on the bus itself, so it receives results directly while
     * this fragment handles loading state.
     */
    private ProductsAdapter mSwatchesAdapter;

    /**
     * Last color input; onResume replays it to repeat the color search.
     */
    private ColorInputEvent mColorEvent;

    private ScaleGestureDetector mScaleGestureDetector;

    private AbstractRecyclerViewFooterAdapter.OnScrollListener mScrollListener;

    public static ColorBrowserFragment newInstance()
    {
        ColorBrowserFragment fragment = new ColorBrowserFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        mPrefs = GeneralAppPreferences.getInstance();
        mSwatchesAdapter = new ProductsAdapter(R.layout.listitem_product_square);
        // greenrobot EventBus throws when an object already registered is registered again, so
        // these calls must stay paired with the unregister calls in onDetach.
        EventBus.getDefault().register(mSwatchesAdapter);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        mSearchManager = SearchManager.getInstance(getContext());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.color_browser, menu);

        final MenuItem item = menu.findItem(R.id.action_display);
        // The icon follows the stored display mode; any other value leaves the icon from the menu
        // resource.
        switch (mPrefs.getProductDisplay())
        {
            case FilterProductsFragment.DISPLAY_GRID:
                item.setIcon(AnimatedVectorDrawableCompat.create(getActivity(), R.drawable.avd_list_to_grid));
                break;
            case FilterProductsFragment.DISPLAY_LIST:
                item.setIcon(AnimatedVectorDrawableCompat.create(getActivity(), R.drawable.avd_grid_to_list));
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.action_filters:
                AnalyticsManager.getInstance(getActivity().getApplicationContext()).log("Filters Clicked");
                // Filters replace this screen in the frame container with a new FilterFragment.
                ActivityUtils.transitionFragmentForward(getActivity(), new FilterFragment(), R.id.frame);
                break;
            case R.id.action_display:
                AnalyticsManager.getInstance(getActivity().getApplicationContext()).log("Product Display Clicked");
                changeProductDisplay(item);
                break;
        }
        // The superclass result is returned for every item, handled or not.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // If a scan display is open, its color event is passed to the activity before the list is
        // set up.
        final Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag(ScanDisplayFragment.TAG);
        if (fragment != null)
        {
            ((MainActivity) getActivity()).onEvent(((ScanDisplayFragment) fragment).getColorInputEvent());
        }
        final RecyclerView swatchRecyclerView = getRecyclerView();
        // A GridLayoutManager is used in both modes, so switching display or pinching only changes
        // the span count: the column resource for grid, 1 for list.
        swatchRecyclerView.setLayoutManager
                (
                        new GridLayoutManager
                                (
                                        getContext(),
                                        mPrefs.getProductDisplay() == FilterProductsFragment.DISPLAY_GRID ?
                                                getResources().getInteger(R.integer.color_browser_column_count) : 1,
                                        GridLayoutManager.VERTICAL,
                                        false
                                )
                );

        // The GridLayoutManager can be passed as a LinearLayoutManager because it extends that
        // class.
        mScrollListener = new AbstractRecyclerViewFooterAdapter.OnScrollListener
                (
                        new AbstractRecyclerViewFooterAdapter.OnLoadMoreDataListener()
                        {
                            @Override
                            public void loadData(int page)
                            {
                                // The stored criteria object is changed in place: skip becomes
                                // page * 250, e.g. page 2 requests from result 500; onResume and
                                // color events reset it to 0.
                                final SearchBody body = mPrefs.getSearchCriteria();
                                body.setSkip(page * 250);
                                mSearchManager.sendSearchRequest(mPrefs.getColorCloudToken(), body, 5);
                            }
                        },
                        (LinearLayoutManager) swatchRecyclerView.getLayoutManager()
                );

        // The same listener goes to both adapter and RecyclerView so paging is driven by the
        // adapter's footer and by scroll events.
        mSwatchesAdapter.setOnSrollListener(mScrollListener);
        swatchRecyclerView.addOnScrollListener(mScrollListener);
        swatchRecyclerView.setAdapter(mSwatchesAdapter);
        // A 500 ms change animation applies to the notifyItemChanged calls made after span
        // changes.
        swatchRecyclerView.getItemAnimator().setChangeDuration(500);

        mScaleGestureDetector = new ScaleGestureDetector
                (
                        getContext(),
                        new ScaleGestureDetector.SimpleOnScaleGestureListener()
                        {
                            @Override
                            public boolean onScale(ScaleGestureDetector detector)
                            {
                                // Pinches act only outside list mode, with a current span over 200
                                // px and under 250 ms since the previous scale event.
                                if (mPrefs.getProductDisplay() != FilterProductsFragment.DISPLAY_LIST && detector.getCurrentSpan() > 200 && detector.getTimeDelta() < 250)
                                {
                                    final GridLayoutManager currentManager = (GridLayoutManager) getRecyclerView().getLayoutManager();

                                    // Fingers moving more than 25 px closer add a column, up to
                                    // 10; moving more than 25 px apart remove one, down to 2; e.g.
                                    // 3 columns pinched inward become 4.
                                    if ((detector.getCurrentSpan() - detector.getPreviousSpan() < -25))
                                    {
                                        currentManager.setSpanCount
                                                (
                                                        Math.min(10, currentManager.getSpanCount() + 1)
                                                );

                                        // Every item is notified so each view rebinds at the new
                                        // column width.
                                        for (int i = 0, n = getRecyclerView().getAdapter().getItemCount(); i < n; ++i)
                                        {
                                            getRecyclerView().getAdapter().notifyItemChanged(i);
                                        }
                                    }
                                    else if (detector.getCurrentSpan() - detector.getPreviousSpan() > 25)
                                    {
                                        currentManager.setSpanCount(Math.max(2, currentManager.getSpanCount() - 1));

                                        for (int i = 0, n = getRecyclerView().getAdapter().getItemCount(); i < n; ++i)
                                        {
                                            getRecyclerView().getAdapter().notifyItemChanged(i);
                                        }
                                    }
                                }
                                // Returning false here and in the touch listener leaves the
                                // gesture to the RecyclerView, so scrolling still works during
                                // pinches.
                                return false;
                            }
                        }
                );
        swatchRecyclerView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                mScaleGestureDetector.onTouchEvent(event);
                return false;
            }
        });
    }

    @Override
    public void onResume()
    {
        super.onResume();

        final Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag(ScanDisplayFragment.TAG);
        if (fragment != null)
        {
            // An open scan display's color event replaces the stored one.
            mColorEvent = ((ScanDisplayFragment) fragment).getColorInputEvent();
        }

        if (mColorEvent != null)
        {
            onEvent(mColorEvent);
        }
        else
        {
            //Just load all data
            mPrefs.getSearchCriteria().setSkip(0);
            // Without a color, the search starts from the first result of the stored criteria.
            mSearchManager.sendSearchRequest(mPrefs.getColorCloudToken(), mPrefs.getSearchCriteria(), 1);
        }
    }

    @Override
    public void onDestroyView()
    {
        // Listeners are removed before the view is torn down; freeMemory runs after the superclass
        // call.
        getRecyclerView().setOnTouchListener(null);
        getRecyclerView().removeOnScrollListener(mScrollListener);
        mScaleGestureDetector = null;
        super.onDestroyView();
        ((ChromaApplication) getActivity().getApplication()).freeMemory();
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        EventBus.getDefault().unregister(mSwatchesAdapter);
        EventBus.getDefault().unregister(this);
    }

    private void changeProductDisplay(final MenuItem item)
    {
        // Taps are ignored while the icon animation is still running, so a second tap cannot
        // toggle mid-animation.
        if (!((Animatable) item.getIcon()).isRunning())
        {
            RecyclerView view = getRecyclerView();
            if (view != null)
            {
                final int displayType = mPrefs.getProductDisplay();
                if (displayType == FilterProductsFragment.DISPLAY_LIST)
                {
                    item.setIcon(AnimatedVectorDrawableCompat.create(getActivity(), R.drawable.avd_grid_to_list));
                    // The new mode is stored before the span changes, so the menu and scale
                    // handler read the updated value.
                    mPrefs.setProductDisplay(FilterProductsFragment.DISPLAY_GRID);
                    ((GridLayoutManager) view.getLayoutManager()).setSpanCount(getResources().getInteger(R.integer.color_browser_column_count));
                }
                else
                {
                    item.setIcon(AnimatedVectorDrawableCompat.create(getActivity(), R.drawable.avd_list_to_grid));
                    mPrefs.setProductDisplay(FilterProductsFragment.DISPLAY_LIST);
                    ((GridLayoutManager) view.getLayoutManager()).setSpanCount(1);
                }

                ((Animatable) item.getIcon()).start();

                // Each item is notified so views rebind with the layout for the new mode.
                for (int i = 0, n = view.getAdapter().getItemCount(); i < n; ++i)
                {
                    view.getAdapter().notifyItemChanged(i);
                }
            }
        }
    }

    //---------------------------------------------------------------------------
    // EVENT BUS
    //---------------------------------------------------------------------------

    /**
     * Handle color input events
     *
     * @param evt The ColorInputEvent
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final ColorInputEvent evt)
    {
        // The color is stored and saved into the criteria with skip reset even without a view, so
        // the next onResume repeats the search.
        mColorEvent = evt;
        mPrefs.getSearchCriteria().setSkip(0);
        mPrefs.getSearchCriteria().setColorInfo(evt).save();
        if (getView() != null)
        {
            // A new search starts only when the view exists, followed by the color banner update.
            mSearchManager.sendSearchRequest(mPrefs.getColorCloudToken(), mPrefs.getSearchCriteria(), 1);
            View snackbar = getView().findViewById(R.id.banner);
            if (snackbar != null)
            {
                // A cleared color hides the banner; otherwise the banner shows the color, and
                // tapping it reopens the scan display as a bottom sheet when the activity supports
                // that.
                if (evt.didClearColorInput())
                {
                    AppUtils.hideBanner(snackbar);
                }
                else
                {
                    AppUtils.showColorableBanner(snackbar, evt.getColorable(), new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            if (getActivity() instanceof BottomSheetActivity)
                            {
                                ((BottomSheetActivity) getActivity()).showFragmentAsBottomSheet(ScanDisplayFragment.newInstance(evt));
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * This is called when a new search criteria is sent to color cloud
     *
     * @param event the event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final ProductSearchStartEvent event)
    {
        // Plain searches show the full loading view; refreshes keep the list and show a timed
        // green banner.
        if (getView() != null)
        {
            if (!event.isRefreshingProductSearch())
            {
                showLoadingView(true, true, getString(R.string.searching));
            }
            else
            {
                // If in the process of refreshing product view, show a banner that we are searching
                AppUtils.showTimedBanner(getView().findViewById(R.id.banner), getString(R.string.searching), ContextCompat.getColor(getContext(), R.color.green));
            }
        }
    }

    /**
     * Represents the products returned from a search
     *
     * @param event the result event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final ProductSearchResultEvent event)
    {
        if (getView() != null)
        {
            // Only plain product searches change the view: zero results show the nothing-found
            // message, otherwise the list scrolls to the top and the loading view is hidden.
            if (event.isProductSearch() && !event.isRefreshingProductSearch())
            {
                if (event.getProductCount() == 0)
                {
                    showLoadingView(true, false, getString(R.string.nothing_found_message));
                }
                else
                {
                    final RecyclerView recyclerView = getRecyclerView();
                    if(recyclerView != null)
                    {
                        recyclerView.scrollToPosition(0);
                        showLoadingView(false, false, null);
                    }
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final WebFailureEvent event)
    {
        // Any web failure replaces the list with the failure message.
        showLoadingView(true, false, getString(R.string.web_failure_message));
    }
}
