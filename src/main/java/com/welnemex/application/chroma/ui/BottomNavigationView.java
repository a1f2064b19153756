/*
 * Inflates a bottom navigation bar whose four tab containers swap the fragment shown in
 * R.id.frame, and whose image container asks the host activity to show a bottom sheet. The
 * selected tab view is kept in this view's own tag. onClick and onBackPressed each deselect the
 * tagged view, highlight the new one and store it, so that tag is the only record of selection and
 * getSelectedViewID reads it. Each tab switch also shows or hides the floating action menu passed
 * to setActionButton, which must be set before any tab click or back-press report. Browser,
 * inspect and suggestion fragments are created once and reused, while the palette viewer is
 * created anew on each click.
 */
package com.welnemex.application.chroma.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welnemex.application.chroma.R;
import com.welnemex.application.chroma.datamodel.preference.GeneralAppPreferences;
import com.welnemex.application.chroma.datamodel.web.SearchManager;
import com.welnemex.application.chroma.ui.fragment.ColorBrowserFragment;
import com.welnemex.application.chroma.ui.fragment.ColorSuggestionFragment;
import com.welnemex.application.chroma.ui.fragment.PaletteViewerFragment;
import com.welnemex.application.chroma.ui.fragment.QuickInspectFragment;
import com.welnemex.application.chroma.util.ActivityUtils;
import com.welnemex.application.chroma.util.AppUtils;
import com.welnemex.application.chroma.util.BehaviorUtils;

/**
 * When the bar is a direct child of a CoordinatorLayout, it gets BehaviorUtils.MoveUpwardBehaviour
 * without declaring it in XML.
 */
@CoordinatorLayout.DefaultBehavior(BehaviorUtils.MoveUpwardBehaviour.class)
public class BottomNavigationView extends LinearLayout implements View.OnClickListener {

    /**
     * Stays null until setActionButton is called. Every tab handler and onBackPressed dereferences
     * it.
     */
    private CustomFLoatingActionMenu mActions;
    /**
     * Cached browser fragment, created on first use by getColorBrowserFragment so the same
     * instance is shown on each visit.
     */
    private ColorBrowserFragment mFindProductsFragment;
    private QuickInspectFragment mInspectFragment;
    /**
     * Cached suggestion fragment. Its random seed colour is chosen only once, when it is first
     * created.
     */
    private ColorSuggestionFragment mColorSuggestionFragment;

    public BottomNavigationView(Context context) {
        super(context);
        init(context, null);
    }

    public BottomNavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public BottomNavigationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * All three constructors route here. attrs is accepted but not read.
     */
    private void init(Context context, AttributeSet attrs) {

        // Inflating with this as the root attaches the layout's children to this LinearLayout, so
        // root is this view itself.
        View root = inflate(context, R.layout.navigation, this);
        this.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
        root.findViewById(R.id.action_products_container).setOnClickListener(this);
        root.findViewById(R.id.action_inspect_container).setOnClickListener(this);
        root.findViewById(R.id.action_inspirations_container).setOnClickListener(this);
        root.findViewById(R.id.action_palettes_container).setOnClickListener(this);
        root.findViewById(R.id.imgContainer).setOnClickListener(this);

        // The layout editor preview skips reading the user preferences.
        if (!isInEditMode()) {
            final boolean hasInspirationAccess = GeneralAppPreferences.getUserAppPreferences().hasInspirationAccess();
            root.findViewById(R.id.action_inspirations_container).setVisibility(hasInspirationAccess ? VISIBLE : GONE);
        }
        // This runs after the preference check and can only hide the tab. The inspirations tab
        // stays visible only when the preference grants access and the colour cloud is reachable.
        if (!SearchManager.getInstance(getContext()).isColorCloudReachable()) {
            root.findViewById(R.id.action_inspirations_container).setVisibility(GONE);
        }
    }

    /**
     * Returns this so the call can be chained.
     */
    public BottomNavigationView setActionButton(CustomFLoatingActionMenu actionButton) {
        mActions = actionButton;
        return this;
    }

    private ColorBrowserFragment getColorBrowserFragment() {
        if (mFindProductsFragment == null) {
            mFindProductsFragment = ColorBrowserFragment.newInstance();
        }
        return mFindProductsFragment;
    }

    /**
     * Public entry point to the browser tab. It switches the fragment and shows the menu, but it
     * does not change the highlighted tab or the tag.
     */
    public void onProductsClick() {
        mActions.beGone(false);
        ActivityUtils.transitionFragmentForward((FragmentActivity) getContext(), getColorBrowserFragment(), R.id.frame);
    }

    /**
     * Shows the action menu. The same suggestion fragment and seed colour are reused on later
     * visits.
     */
    private void onInspirationsClick() {
        mActions.beGone(false);
        if (mColorSuggestionFragment == null) {
            mColorSuggestionFragment = ColorSuggestionFragment.newInstance(AppUtils.generateRandomColor());
        }
        ActivityUtils.transitionFragmentForward((FragmentActivity) getContext(), mColorSuggestionFragment, R.id.frame);
    }

    /**
     * Hides the action menu before showing the shared inspect fragment.
     */
    private void onInspectClick() {
        mActions.beGone(true);
        ActivityUtils.transitionFragmentForward((FragmentActivity) getContext(), getInspectionFragment(), R.id.frame);
    }

    /**
     * Hides the action menu and shows a new palette viewer each time.
     */
    private void onPalettesClick() {
        mActions.beGone(true);
        ActivityUtils.transitionFragmentForward((FragmentActivity) getContext(), PaletteViewerFragment.newInstance(), R.id.frame);
    }

    /**
     * Selected gives a 6dp top and 0dp bottom margin, max width 168dp, min width 96dp, a visible
     * label and the primary tint. Unselected gives 16dp/16dp margins, max width 96dp, min width
     * 56dp, a gone label and the secondary tint. Child 0 must be an AppCompatImageView and child 1
     * a TextView. A null view is ignored, which covers the first click, when no tab is tagged yet.
     */
    private void setViewAsSelected(ViewGroup view, boolean selected) {

        final int marginTop = AppUtils.dpToPx(selected ? 6 : 16);
        final int marginBottom = AppUtils.dpToPx(selected ? 0 : 16);
        final int maxWidth = AppUtils.dpToPx(selected ? 168 : 96);
        final int minWidth = AppUtils.dpToPx(!selected ? 56 : 96);
        final int visibility = (selected) ? VISIBLE : GONE;
        final int tintColor = ContextCompat.getColor(getContext(), selected ? R.color.colorPrimary : R.color.colorSecondary);
        if (view != null) {
            view.setSelected(selected);

            AppCompatImageView imgView = (AppCompatImageView) view.getChildAt(0);

            ((ViewGroup.MarginLayoutParams) imgView.getLayoutParams()).setMargins(0, marginTop, 0, marginBottom);
            imgView.setMaxWidth(maxWidth);
            imgView.setMinimumWidth(minWidth);
            imgView.setSelected(selected);
            imgView.setImageTintList(ColorStateList.valueOf(tintColor));

            TextView txtView = (TextView) view.getChildAt(1);
            txtView.setSelected(selected);
            txtView.setVisibility(visibility);
        }
    }

    /**
     * While no tab has been selected, the tag is null and the products tab is reported as the
     * default.
     */
    public int getSelectedViewID() {
        return getTag() == null ? R.id.action_products_container : ((ViewGroup) getTag()).getId();
    }

    @Override
    public void onClick(View v) {
        // The bottom-sheet button leaves the tab selection alone. It acts only when the context
        // implements BottomSheetActivity, and it passes a null fragment.
        if (v.getId() == R.id.imgContainer) {//clicked on show bottom sheets
            if (getContext() instanceof BottomSheetActivity) {
                ((BottomSheetActivity) getContext()).showFragmentAsBottomSheet(null);
            }
            return;
        }
        v.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.shake));

        // The old tab is deselected before the new one is selected. When the same tab is clicked
        // twice, it ends highlighted; the reverse order would leave it unhighlighted.
        setViewAsSelected((ViewGroup) getTag(), false);
        setViewAsSelected((ViewGroup) v, true);

        // The tag is updated before the fragment switch, so getSelectedViewID already reports the
        // new tab during the transition.
        setTag(v);

        // Only the four tab ids reach here because imgContainer returned above. Any other id
        // changes the highlight but shows no fragment.
        switch (v.getId()) {
            case R.id.action_inspect_container:
                onInspectClick();
                break;
            case R.id.action_products_container:
                onProductsClick();
                break;
            case R.id.action_inspirations_container:
                onInspirationsClick();
                break;
            case R.id.action_palettes_container:
                onPalettesClick();
                break;
        }
    }

    /**
     * Lazily creates the inspect fragment and returns the same instance to every caller.
     */
    public QuickInspectFragment getInspectionFragment() {
        if (mInspectFragment == null) {
            mInspectFragment = QuickInspectFragment.newInstance();
        }
        return mInspectFragment;
    }

    /**
     * Re-syncs the highlight and menu visibility with the fragment class now on screen. Classes
     * are matched by simple name, and PaletteEditorFragment by its literal name, which maps to the
     * palettes tab but shows the menu. Any other class returns early with nothing changed. For
     * example, QuickInspectFragment.class hides the menu and highlights the inspect container.
     */
    public <T extends Fragment> void onBackPressed(Class<T> fragment) {
        int selectedViewID = 0;
        ViewGroup currentSelectedView = ((ViewGroup) getTag());
        if (fragment.getSimpleName().equals(ColorSuggestionFragment.class.getSimpleName())) {
            mActions.beGone(false);
            selectedViewID = R.id.action_inspirations_container;
        } else if (fragment.getSimpleName().equals(ColorBrowserFragment.class.getSimpleName())) {
            mActions.beGone(false);
            selectedViewID = R.id.action_products_container;
        } else if (fragment.getSimpleName().equals(QuickInspectFragment.class.getSimpleName())) {
            mActions.beGone(true);
            selectedViewID = R.id.action_inspect_container;
        } else if (fragment.getSimpleName().equals(PaletteViewerFragment.class.getSimpleName())) {
            mActions.beGone(true);
            selectedViewID = R.id.action_palettes_container;
        } else if (fragment.getSimpleName().equals("PaletteEditorFragment")) {
            mActions.beGone(false);
            selectedViewID = R.id.action_palettes_container;
        } else return;

        setViewAsSelected(currentSelectedView, false);
        // Searches only this bar's views, so each mapped id must exist in the navigation layout.
        currentSelectedView = (ViewGroup) findViewById(selectedViewID);
        setViewAsSelected(currentSelectedView, true);
        setTag(currentSelectedView);
    }
}
