/*
 * Shows one filter attribute as a card whose values are selectable text items laid out in a grid,
 * rebuilt from each FilterCriteriaEvent passed to onEvent. The constructor inflates the layout,
 * then stores the attribute name as key, id, header text and tag. onEvent hides the card when the
 * event has no values for the key, prunes or deselects items the event no longer lists, adds new
 * items, and drops values that would not narrow the product count before refreshing the
 * description line. An item click toggles its selection, sets didChangeCheckStatus so the next
 * onEvent skips pruning, and reports key, value and new state to the listener.
 */
package com.welnemex.application.chroma.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.TextView;

import com.welnemex.application.chroma.R;
import com.welnemex.application.chroma.datamodel.events.FilterCriteriaEvent;
import com.welnemex.application.chroma.datamodel.preference.GeneralAppPreferences;
import com.welnemex.application.chroma.util.AppUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FilterablesCardView extends FrameLayout implements View.OnClickListener
{
    /**
     * Values currently shown in the grid; its size is compared with the event's value count to
     * decide whether pruning is needed, and being a set, repeated adds of a value count once.
     */
    private final Set<String> mDisplayValues = new HashSet<>();
    /**
     * Every lookup in onEvent calls toString on this, so it must be non-null before the first
     * event; the constructor sets it right after init.
     */
    private CharSequence attributeKey;
    private TextView txtDescription;
    private ViewGroup radioGroup;
    /**
     * May be null, in which case item clicks only toggle selection.
     */
    private final OnFilterableKeyItemClickListener mListener;


    /**
     * attributeName must be non-null, since it is read with replace and hashCode; two cards built
     * from the same name get the same id and tag.
     */
    public FilterablesCardView(final Context context, final String attributeName, final OnFilterableKeyItemClickListener listener)
    {
        super(context);
        mListener = listener;
        // init gets a null AttributeSet here, so its styled-attribute block is skipped and key and
        // header are set by the following lines instead.
        init(context, null, 0);
        setFilterablesAttributeKey(attributeName);
        setId(attributeName.hashCode());
        // Underscores become spaces before capitalizing, e.g. "sleeve_length" is passed to
        // AppUtils.capitalize as "sleeve length".
        setHeaderText(AppUtils.capitalize(attributeName.replace("_", " ")));
        setTag(attributeName);
    }

    @SuppressLint("SetTextI18n")
    private void init(Context context, AttributeSet attrs, int defStyle)
    {
        // inflate attaches the layout to this frame, which is why the findViewById calls below can
        // find its children.
        inflate(context, R.layout.view_filterables, this);
        findViewById(R.id.container).setOnClickListener(this);
        radioGroup = (ViewGroup) findViewById(R.id.radioGroup);
        txtDescription = (TextView) findViewById(R.id.txtDescription);

        if(attrs != null)
        {
            // Styled attributes are read only when an AttributeSet is given; the TypedArray must
            // be recycled and not read afterwards.
            final TypedArray attrsArray = context.obtainStyledAttributes(attrs, R.styleable.FilterablesCardView, defStyle, 0);
            final CharSequence headerText = attrsArray.getText(R.styleable.FilterablesCardView_headerText);
            final CharSequence filterableAttributeKey = attrsArray.getText(R.styleable.FilterablesCardView_attributeKey);

            setHeaderText(headerText);
            setFilterablesAttributeKey(filterableAttributeKey);

            attrsArray.recycle();
        }
        // In the layout editor a fixed placeholder description is shown.
        if(isInEditMode())
        {
            txtDescription.setText("All Apparel");
        }
        // Column count is screen width divided by the item width resource with integer division,
        // e.g. 1080 px / 250 px gives 4; skipped unless the context is a FragmentActivity and the
        // group is a GridLayout.
        if(context instanceof FragmentActivity && radioGroup instanceof GridLayout)
        {
            final int width = AppUtils.getScreenMetrics((FragmentActivity) context).widthPixels;
            ((GridLayout) radioGroup).setColumnCount( width / context.getResources().getDimensionPixelSize(R.dimen.filter_item_width));
        }
    }

    public void setFilterablesAttributeKey(CharSequence filterablesAttributeKey)
    {
        this.attributeKey = filterablesAttributeKey;
    }

    public void setHeaderText(CharSequence headerText)
    {
        ((TextView) findViewById(R.id.header)).setText(headerText);
    }

    public void onEvent(final FilterCriteriaEvent event, final List<String> selectedAttributeValues)
    {
        // With no values for this key the card is hidden and the rest, including the description
        // update, is skipped.
        final List<String> attributes = event.getAttributes(attributeKey.toString());
        if(attributes == null || attributes.size() == 0)
        {
            setVisibility(GONE);
        }
        else
        {
            // For category keys items are never removed here; those the event reports missing only
            // lose their selection.
            if(event.isCategory(attributeKey.toString()))
            {
                for(int i = 0; i < radioGroup.getChildCount(); ++i)
                {
                    View root = radioGroup.getChildAt(i);
                    TextView radio = (TextView) root.findViewById(R.id.radio);
                    if(event.isMissingAttributeValue(attributeKey.toString(), radio.getText().toString()) && radio.isSelected())
                    {
                        radio.setSelected(false);
                    }
                }
            }
            else
            if(!didChangeCheckStatus && attributes.size() != mDisplayValues.size())
            {
                // Reached for other keys only when the last update did not follow an item click
                // and the event's value count differs from mDisplayValues; missing values are
                // dropped from the stored search filter if selected, then removed from the grid.
                for(int i = 0; i < radioGroup.getChildCount(); ++i)
                {
                    View root = radioGroup.getChildAt(i);
                    TextView radio = (TextView) root.findViewById(R.id.radio);
                    if(event.isMissingAttributeValue(attributeKey.toString(), radio.getText().toString()))
                    {
                        if(radio.isSelected())
                        {
                            GeneralAppPreferences.getInstance().getSearchCriteria().getFilter().removeAttribute(attributeKey.toString(), radio.getText().toString());
                        }
                        radioGroup.removeView(root);
                        mDisplayValues.remove(radio.getText().toString());
                        --i; //removing from radio group changes the array list accordingly. So accounting for this
                    }
                    else
                    {
                        // Kept items are shown again and recorded as displayed.
                        root.setVisibility(VISIBLE);
                        mDisplayValues.add(radio.getText().toString());
                    }
                }
            }
            // Cleared here so only the one update right after a click skips pruning.
            didChangeCheckStatus = false;
            setVisibility(VISIBLE);

            // Counts values dropped below because they would not narrow the results; compared with
            // the value count at the end.
            int remValuesCount = 0;
            long totalAvalProduct = event.getProductCount();
            Context appContext = getContext().getApplicationContext();
            for(final String name : attributes)
            {
                // An existing item is found by the value tag set on its text view when it was
                // created.
                View root = radioGroup.findViewWithTag(name);
                if(root == null)
                {
                    // Inflated without attaching so radioGroup supplies the layout params; it is
                    // added explicitly once configured.
                    root = LayoutInflater.from(appContext).inflate(R.layout.checkbox, radioGroup, false);
                    TextView radioButton = (TextView) root.findViewById(R.id.radio);

                    ViewGroup.LayoutParams lp = radioButton.getLayoutParams();
                    int screenWidth     = AppUtils.getScreenMetrics((FragmentActivity) getContext()).widthPixels;
                    int columnCount     = ((GridLayout) radioGroup).getColumnCount();
                    int paddingPixels   = AppUtils.dpToPx(6);
                    // Width shares the screen among columns after padding, e.g. 1080 px, 4 columns
                    // and dpToPx(6) giving 18 px yields (1080 - 72) / 4 = 252 px.
                    lp.width = ((screenWidth - (columnCount * paddingPixels)) / columnCount);
                    radioButton.requestLayout();

                    radioButton.setText(name);
                    radioButton.setSelected(selectedAttributeValues.contains(name));
                    // The keyed tag holds the attribute key read by the click handler; the plain
                    // tag set below holds the value used for lookups.
                    radioButton.setTag(R.id.radio, attributeKey.toString());
                    radioButton.setOnClickListener(mOnItemClick);
                    radioButton.setTag(name);
                    radioGroup.addView(root);
                }
                else
                {
                    TextView radioButton = (TextView) root.findViewById(R.id.radio);
                    root.setVisibility(VISIBLE);
                    radioButton.setSelected(selectedAttributeValues.contains(name));
                }
                mDisplayValues.add(name);
                // A value whose product count equals the total would filter nothing, so it is
                // removed unless selected; e.g. total 120, a value with 120 is dropped, one with
                // 40 stays.
                long productCount = event.getFilterProductCount(attributeKey, name);
                if(productCount == totalAvalProduct && !selectedAttributeValues.contains(name))
                {
                    ++remValuesCount;
                    mDisplayValues.remove(name);
                    radioGroup.removeView(root);
                }
            }
            // If every value was dropped the card is hidden even though the event listed values.
            if(remValuesCount == attributes.size())
            {
                setVisibility(GONE);
            }
            else
            {
                setVisibility(VISIBLE);
            }
            updateFilterDescription(selectedAttributeValues);
        }
    }

    /**
     * Zero selections show the "all" string, one shows that value, more show the first plus the
     * count of others, e.g. ["red","blue","green"] gives "red" and 2.
     */
    public void updateFilterDescription(List<String> selectedValues)
    {
        switch(selectedValues.size())
        {
            case 0:
                txtDescription.setText(getContext().getString(R.string.all));
                break;
            case 1:
                txtDescription.setText(selectedValues.get(0));
                break;
            default:
                txtDescription.setText(getContext().getString(R.string.formatted_featured_selections_subheader, selectedValues.get(0), (selectedValues.size() - 1)));
                break;
        }
    }

    @Override
    public void onClick(View view)
    {
        switch(view.getId())
        {
            case R.id.container:
                // Taps on the whole card are handed to AppUtils.selectView together with the radio
                // container id.
                AppUtils.selectView(view, R.id.radioContainer);
                break;
        }
    }

    /**
     * Set by item clicks and read then cleared by onEvent.
     */
    private boolean didChangeCheckStatus;
    /**
     * Toggles the tapped item, marks the click for onEvent, and passes the key from the keyed tag,
     * the item's text and the new selected state to the listener.
     */
    private final View.OnClickListener mOnItemClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            radioGroup.invalidate();
            didChangeCheckStatus = true;
            String key = (String) v.getTag(R.id.radio);
            String value = ((TextView) v).getText().toString();
            v.setSelected(!v.isSelected());
            if(mListener != null)
            {
                mListener.onKeyClick(FilterablesCardView.this, key, value, v.isSelected());
            }
        }
    };

    public interface OnFilterableKeyItemClickListener
    {
        /**
         * Invoked when one of the items from the key is selected
         *
         * @param caller The caller instance
         * @param key The key for the selected item
         * @param value The value of the selected item
         * @param selected The state of the radio button
         */
        public void onKeyClick(final FilterablesCardView caller, final String key, final String value, final boolean selected);
    }
}
