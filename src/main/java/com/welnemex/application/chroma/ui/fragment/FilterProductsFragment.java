/*
 * Edits the shared search criteria held in GeneralAppPreferences through a keyword field, a column
 * of FilterablesCardView cards with one per attribute key, and Reset, Favorite and Apply buttons.
 * Once the view exists it fetches all attributes and then the attributes for the current filter.
 * Results arrive as FilterCriteriaEvent on the EventBus main thread, and onEvent builds, updates
 * or hides cards. A card click changes the filter, saves it and re-requests attributes, while
 * choosing or clearing the category resets everything through onCategorySelect. The parent must be
 * a FilterFragment, because the Favorite dialog casts to it.
 */
package com.welnemex.application.chroma.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.welnemex.application.chroma.R;
import com.welnemex.application.chroma.datamodel.events.FilterCriteriaEvent;
import com.welnemex.application.chroma.datamodel.preference.AppPreferences;
import com.welnemex.application.chroma.datamodel.preference.GeneralAppPreferences;
import com.welnemex.application.chroma.datamodel.web.Filterables;
import com.welnemex.application.chroma.datamodel.web.SearchManager;
import com.welnemex.application.chroma.ui.FilterablesCardView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FilterProductsFragment extends Fragment {

    //Setting display mode
    public final static int DISPLAY_GRID = 0;
    public final static int DISPLAY_LIST = 1;

    private LinearLayout mFilterableContainer;
    private AppPreferences mPrefs;
    /**
     * First event received since the last category reset. Its key list is the baseline that tells
     * onEvent which cards to hide when later events drop keys, and onCategorySelect clears it.
     */
    private FilterCriteriaEvent mFiltersForCategory;
    private SearchManager mSearchManager;

    /**
     * Fragment constructor
     */
    public static FilterProductsFragment newInstance() {
        return new FilterProductsFragment();
    }

    @Override
    public void onAttach(Activity context) {
        // Registering here pairs with unregistering in onDetach, so events can arrive while no
        // view exists; onEvent guards against that with getView.
        super.onAttach(context);
        mSearchManager = SearchManager.getInstance(context);
        mPrefs = GeneralAppPreferences.getInstance();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_filter_products, container, false);
    }

    @Override
    public void onViewCreated(View root, Bundle savedInstanceState) {
        mFilterableContainer = (LinearLayout)root.findViewById(R.id.filterableContainer);

        EditText editText = (EditText)root.findViewById(R.id.edit_keywords);
        // Each keystroke writes the term into the shared search criteria, and each edit is saved
        // at once; the products search uses it after Apply.
        editText.setText(mPrefs.getSearchCriteria().getSearchTerm());
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mPrefs.getSearchCriteria().setSearchTerm(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
                mPrefs.getSearchCriteria().save();
            }
        });
        root.findViewById(R.id.btnReset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset keeps only the current category: the first category value is passed to
                // onCategorySelect, which clears every other attribute and card.
                Filterables filter = GeneralAppPreferences.getInstance().getSearchCriteria().getFilter();
                onCategorySelect(filter.findFirstAttributeWithEnglishKeyName("category"));
            }
        });
        root.findViewById(R.id.btnFavorite).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFavoriteClick();
            }
        });
        root.findViewById(R.id.btnApply).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Apply leaves the filter screen by popping the activity back stack, then sets
                // skip to 0 and saves the criteria.
                getActivity().getSupportFragmentManager().popBackStack();
                mPrefs.getSearchCriteria().setSkip(0);
                mPrefs.getSearchCriteria().save();
            }
        });
        // The second request runs as the callback of the first, so the attributes for the current
        // filter are requested only after all attributes are fetched.
        mSearchManager.sendFetchAllAttributesRequest(mPrefs.getColorCloudToken(), new Runnable() {
            @Override
            public void run() {
                mSearchManager.sendFetchAttributeRequest(mPrefs.getColorCloudToken(), mPrefs.getSearchCriteria().getFilter());
            }
        });
    }

    private void onFavoriteClick() {
        // The input accepts an empty name; the entered name and the current filter go to the
        // parent FilterFragment, and the cast throws if the parent is any other type.
        new MaterialDialog.Builder(getContext())
                .title("Favorite Filter Name")
                .input("Enter a name", null, true, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        ((FilterFragment) getParentFragment()).saveFilterAsFavorite(
                                GeneralAppPreferences.getInstance().getSearchCriteria().getFilter(), input);
                    }
                }).show();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(FilterCriteriaEvent event) {
        // Keep the first event received after a category change
        if (mFiltersForCategory == null) {
            mFiltersForCategory = event;
        }
        if (getView() != null) {
            if (!event.hasAttributes()) { // We didn't find any matches
                Toast.makeText(getContext(), R.string.resetting_filters_toast_message, Toast.LENGTH_SHORT).show();
                Filterables filter = mPrefs.getSearchCriteria().getFilter();
                onCategorySelect(filter.findFirstAttributeWithEnglishKeyName("category"));
            } else {
                // Hide the cached keys that this event no longer contains
                for (int i = 0; i < mFiltersForCategory.getAttributeCount(); i++) {
                    // Example: the baseline holds category, brand and finish, and this event holds
                    // category and brand, so only the finish card is hidden.
                    String keyName = mFiltersForCategory.getAttributeKeyAt(i);
                    if (event.hasAttributes(keyName)) {
                        continue;
                    }

                    View view = mFilterableContainer.findViewWithTag(keyName);
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                for (int i = 0; i < event.getAttributeCount(); i++) {
                    String keyName = event.getAttributeKeyAt(i);
                    // Cards are tagged with their key name, so this finds the existing card for
                    // the key or returns null.
                    FilterablesCardView cardView = (FilterablesCardView)mFilterableContainer.findViewWithTag(keyName);

                    // Without a selected category only the category card is shown
                    if (event.hasCategorySelected() || event.isCategory(keyName)) {
                        // skin_match_suggestions gets no card
                        if (event.getTranslatedAttributeName("skin_match_suggestions").equals(keyName)) {
                            continue;
                        }
                        if (cardView == null) {
                            // A missing card is created lazily and appended after the existing
                            // children.
                            cardView = new FilterablesCardView(getContext(), keyName, mOnAttributeGroupClickListener);
                            mFilterableContainer.addView(cardView);
                        }
                        // The card gets the event and the values currently selected for its key,
                        // so it can show which ones are chosen.
                        cardView.onEvent(event, mPrefs.getSearchCriteria().getFilter().getAttributes(keyName));
                    } else if (cardView != null) {
                        cardView.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Resets both view and data to just a category. With four children, index 1 is removed three
     * times, leaving only the first child. A null or empty categoryName leaves the filter with no
     * attributes. Nulling mFiltersForCategory makes the next event the new baseline.
     */
    private void onCategorySelect(String categoryName) {
        if (getView() != null) {
            // We want to reset our view so remove all extra filter criteria
            while (mFilterableContainer.getChildCount() > 1) {
                mFilterableContainer.removeViewAt(1);
            }

            // We want to do the same to our data model
            Filterables filter = mPrefs.getSearchCriteria().getFilter();
            filter.clearAttributes();
            if (!TextUtils.isEmpty(categoryName)) {
                filter.addAttribute(filter.getTranslatedAttributeKey("category"), categoryName);
            }
            mPrefs.getSearchCriteria().save();
            mFiltersForCategory = null;
            // ... and send a new filters list request
            mSearchManager.sendFetchAttributeRequest(mPrefs.getColorCloudToken(), filter);
        }
    }

    /**
     * Selecting a value adds it to the filter. When the key is the translated category key, the
     * category reset path replaces the normal save, and the card's container view is passed to the
     * card's own onClick. Deselecting the category resets with no category. For any other key the
     * filter is saved and attributes are re-requested.
     */
    private final FilterablesCardView.OnFilterableKeyItemClickListener mOnAttributeGroupClickListener = new FilterablesCardView.OnFilterableKeyItemClickListener() {
        @Override
        public void onKeyClick(FilterablesCardView view, String key, String value, boolean selected) {
            Filterables filter = mPrefs.getSearchCriteria().getFilter();
            boolean setCategory = filter.getTranslatedAttributeKey("category").equals(key);
            if (selected) {
                filter.addAttribute(key, value);
                if (setCategory) {
                    onCategorySelect(value);
                    view.onClick(view.findViewById(R.id.container));
                    return;
                }
            } else {
                filter.removeAttribute(key, value);
                if (setCategory) {
                    onCategorySelect(null);
                    return;
                }
            }
            mPrefs.getSearchCriteria().save();
            SearchManager.getInstance(getContext()).sendFetchAttributeRequest(mPrefs.getColorCloudToken(), filter);
        }
    };
}
