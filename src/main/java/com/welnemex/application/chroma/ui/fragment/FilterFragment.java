/*
 * Hosts the filter screen: a two-tab bar whose first tab shows the filter-products child and whose
 * second shows saved favorite filters, each swapped into frame_filter. While attached it hides the
 * activity's floating action menu and bottom sheet, and it restores them on detach. At start it
 * shows the products child when SearchManager reports the color cloud reachable; otherwise it
 * shows a toast and selects the favorites tab. The products child calls saveFilterAsFavorite,
 * which stores the filter and moves to the favorites tab on success.
 */
package com.welnemex.application.chroma.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.welnemex.application.chroma.R;
import com.welnemex.application.chroma.datamodel.v2.AppDatabase;
import com.welnemex.application.chroma.datamodel.v2.FavoriteFilter;
import com.welnemex.application.chroma.datamodel.web.Filterables;
import com.welnemex.application.chroma.datamodel.web.SearchManager;
import com.welnemex.application.chroma.ui.CustomFLoatingActionMenu;

public class FilterFragment extends Fragment implements TabLayout.OnTabSelectedListener {

    /**
     * Tabs are captured by position in onCreateView (index 1 here, index 0 below); onTabSelected
     * compares against them to decide which child to show.
     */
    private TabLayout.Tab mFavoriteFilterTab;
    private TabLayout.Tab mFilterTab;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Activity views can only be looked up through an activity, and each view is null-checked
        // so a host layout without it is skipped.
        if (context instanceof FragmentActivity) {
            FragmentActivity fragmentActivity = (FragmentActivity) context;
            View fabMenuContainer = fragmentActivity.findViewById(R.id.fab_menu);
            if (fabMenuContainer != null) {
                ((CustomFLoatingActionMenu) fabMenuContainer).beGone(true);
            }
            View view = fragmentActivity.findViewById(R.id.bottom_sheet);
            if (view != null) {
                view.setVisibility(View.GONE);
            }
        }
        AppDatabase.getInstance().getCache().getFavoriteFilters();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_filter, container, false);
        TabLayout tabLayout = (TabLayout) root.findViewById(R.id.sliding_tabs);
        // getTabAt returns null when the layout has fewer tabs, which is why onViewCreated
        // null-checks both fields before tagging.
        mFilterTab = tabLayout.getTabAt(0);
        mFavoriteFilterTab = tabLayout.getTabAt(1);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TabLayout tabLayout = (TabLayout) view.findViewById(R.id.sliding_tabs);
        // The listener is registered before the initial selection, so selecting the favorites tab
        // below fires onTabSelected and shows the favorites child. The first tab is normally
        // already selected, and selecting it again would not fire onTabSelected, so the products
        // child is shown directly.
        tabLayout.addOnTabSelectedListener(this);

        if (mFavoriteFilterTab != null) {
            mFavoriteFilterTab.setTag(R.id.tab_filter);
        }
        if (mFilterTab != null) {
            mFilterTab.setTag(R.id.tab_favorite);
        }

        if (SearchManager.getInstance(getContext()).isColorCloudReachable()) {
            showFilterProductsFragment();
        } else {
            Toast.makeText(getContext(), R.string.poor_internet_connection_toast_message, Toast.LENGTH_SHORT).show();
            mFavoriteFilterTab.select();
        }
    }

    /**
     * Reuses the child found by tag or creates a new one. If it is not added, it pops the current
     * back-stack entry, which removes the other child added by the twin method, and then adds this
     * one with its own entry, so the two children replace each other in frame_filter.
     */
    private void showFavoriteFilters() {
        Fragment currentFragment = getChildFragmentManager().findFragmentByTag("CURRENT_FAVORITES_FRAGMENT");
        if (currentFragment == null) {
            currentFragment = new FavoriteFilterFragment();
        }
        if (!currentFragment.isAdded()) {
            getChildFragmentManager().popBackStack();
            getChildFragmentManager()
                    .beginTransaction()
                    .add(R.id.frame_filter, currentFragment, "CURRENT_FAVORITES_FRAGMENT")
                    .addToBackStack(null)
                    .commit();
        }

    }

    /**
     * Mirror of showFavoriteFilters for the products child, under its own tag.
     */
    private void showFilterProductsFragment() {
        Fragment currentFragment = getChildFragmentManager().findFragmentByTag("CURRENT_FILTER_FRAGMENT");
        if (currentFragment == null) {
            currentFragment = FilterProductsFragment.newInstance();
        }
        if (!currentFragment.isAdded()) {
            getChildFragmentManager().popBackStack();
            getChildFragmentManager()
                    .beginTransaction()
                    .add(R.id.frame_filter, currentFragment, "CURRENT_FILTER_FRAGMENT")
                    .addToBackStack(null)
                    .commit();
        }
    }

    @Override
    public void onDetach() {
        // The activity can already be gone here; if it is present, this undoes what onAttach hid.
        if (getActivity() != null) {
            View fabMenuContainer = getActivity().findViewById(R.id.fab_menu);
            if (fabMenuContainer != null) {
                ((CustomFLoatingActionMenu) fabMenuContainer).beGone(false);
            }
            View view = getActivity().findViewById(R.id.bottom_sheet);
            if (view != null) {
                view.setVisibility(View.VISIBLE);
            }
        }
        super.onDetach();
    }

    /**
     * Save a Filterables object as a favorite
     *
     * @param filterables filterables
     * @param title Title of this favorite
     */
    void saveFilterAsFavorite(Filterables filterables, CharSequence title) {
        // A null result means the save failed. Feedback is only given while the view exists, so a
        // save made after the view is gone gets no toast and no tab switch.
        FavoriteFilter favoriteFilter = AppDatabase.getInstance().getCache().add(filterables, title);
        if (getView() != null) {
            if (favoriteFilter == null) {
                Toast.makeText(getContext(), R.string.failed_to_add_filter_toast_message, Toast.LENGTH_SHORT).show();
            } else {
                ((TabLayout) getView().findViewById(R.id.sliding_tabs)).getTabAt(1).select();
            }
        }
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Tabs other than the two captured ones are ignored.
        if (tab.equals(mFilterTab)) {
            showFilterProductsFragment();
        } else if (tab.equals(mFavoriteFilterTab)) {
            showFavoriteFilters();
        }
    }

    /**
     * Unselect and reselect need no action.
     */
    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

}
