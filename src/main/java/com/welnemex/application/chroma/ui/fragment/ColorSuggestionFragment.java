/*
 * Shows product suggestions for a single color and refreshes them whenever a new color arrives on
 * the EventBus. On resume it either replays the last ColorInputEvent or sends an inspiration
 * search for mColor through SearchManager. Results come back on the main thread as a
 * ProductDetailCollection, or as a WebFailureEvent on failure. The fragment stays registered on
 * the bus from onAttach to onDetach. SmartPaletteAdapter renders each product with a nested
 * SmartPaletteColorsAdapter of its colors, and tapping one of those colors posts a ColorInputEvent
 * that this same fragment receives and searches again with. Saving a row writes a Palette and its
 * items in one async database transaction and mirrors them into the cache.
 */
package com.welnemex.application.chroma.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;
import com.raizlabs.android.dbflow.structure.database.transaction.ITransaction;
import com.raizlabs.android.dbflow.structure.database.transaction.Transaction;
import com.welnemex.application.chroma.R;
import com.welnemex.application.chroma.datamodel.events.ColorInputEvent;
import com.welnemex.application.chroma.datamodel.events.ProductDetailCollection;
import com.welnemex.application.chroma.datamodel.events.WebFailureEvent;
import com.welnemex.application.chroma.datamodel.preference.GeneralAppPreferences;
import com.welnemex.application.chroma.datamodel.v2.AppDatabase;
import com.welnemex.application.chroma.datamodel.v2.Colorable;
import com.welnemex.application.chroma.datamodel.v2.Palette;
import com.welnemex.application.chroma.datamodel.v2.PaletteItem;
import com.welnemex.application.chroma.datamodel.v2.RemoteProductDetail;
import com.welnemex.application.chroma.datamodel.web.SearchManager;
import com.welnemex.application.chroma.ui.BottomSheetActivity;
import com.welnemex.application.chroma.ui.CircleView;
import com.welnemex.application.chroma.ui.ItemOffsetDecoration;
import com.welnemex.application.chroma.util.ActivityUtils;
import com.welnemex.application.chroma.util.AppUtils;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Renders a carousel of product recommendations based on a specific color result
 */
public class ColorSuggestionFragment extends RecyclerViewFragment {
    /**
     * Color sent with every inspiration search. It is read from the arguments in onCreate and then
     * overwritten by each ColorInputEvent or by setColor.
     */
    private int mColor;
    /**
     * Last ColorInputEvent received, replayed by onResume. Replaying a cleared-input event picks a
     * new random color on every resume.
     */
    private ColorInputEvent mColorEvent;

    public ColorSuggestionFragment() {
    }

    /**
     * The color goes into the arguments Bundle under "EXTRA_COLOR", which onCreate reads back, so
     * it survives the fragment being recreated by the framework.
     */
    public static ColorSuggestionFragment newInstance(@ColorInt int color) {
        ColorSuggestionFragment fragment  = new ColorSuggestionFragment();
        Bundle                  arguments       = new Bundle();
        arguments.putInt("EXTRA_COLOR",color);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Registering at attach time lets events arriving before the view exists still reach the
        // handlers. Each handler checks getView() or the adapter for null to cover that case.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires the fragment to be built through newInstance; without arguments, getArguments()
        // returns null here.
        mColor = getArguments().getInt("EXTRA_COLOR");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView rView = getRecyclerView();
        // RecyclerView adds together the offsets of every decoration, so each row gets both the
        // dpToPx(2) offset and the one built from 5 below.
        rView.addItemDecoration(new ItemOffsetDecoration(AppUtils.dpToPx(2)));
        rView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        rView.addItemDecoration(new ItemOffsetDecoration(5));
        SmartPaletteAdapter adapter = new SmartPaletteAdapter(getContext());
        rView.setAdapter(adapter);
        view.setTag(ContextCompat.getDrawable(getContext(),R.drawable.dark_border_rectangle_with_corners));
    }

    @Override
    public void onResume() {
        super.onResume();
        // A stored event takes precedence over the argument color: its color and banner are
        // reapplied, and that replay also triggers the search.
        if (mColorEvent != null) {
            onEvent(mColorEvent);
        } else {
            reloadMatchResults();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Shows the searching overlay only when a view exists, then fires the request with the stored
     * token and mColor. The answer arrives later as a ProductDetailCollection or WebFailureEvent.
     */
    private void reloadMatchResults() {
        if (getView() != null) {
            showLoadingView(true, true, getString(R.string.search_for_color_inspirations));
        }
        SearchManager.getInstance(getContext()).sendInspirationSearchRequest(GeneralAppPreferences.getInstance().getColorCloudToken(), mColor);
    }

    @Subscribe(threadMode=ThreadMode.MAIN)
    public void onEvent(ProductDetailCollection details) {
        // The adapter is null once the view is gone. Results arriving then are dropped, and the
        // next onResume searches again.
        SmartPaletteAdapter adapter = getAdapter();
        if (adapter != null) {
            adapter.mItems.clear();
            adapter.mItems.addAll(details);
            adapter.notifyDataSetChanged();
            // The loading overlay goes whatever came back; with nothing, the nothing-found text shows.
            if (adapter.getItemCount() > 0) {
                showLoadingView(false, false, null);
            } else {
                showLoadingView(true, false, getString(R.string.nothing_found_message));
            }
        }
    }

    /**
     * Takes a color from anywhere on the bus, including taps in the nested color rows. A cleared
     * input gets a random color instead. Without a view only the event and color are stored, and
     * onResume replays them. With a view it searches at once and either hides the banner or shows
     * it for the event's colorable.
     */
    @Subscribe(threadMode=ThreadMode.MAIN)
    public void onEvent(final ColorInputEvent evt) {
        mColorEvent = evt;
        if (!evt.didClearColorInput()) {
            mColor = evt.toColor();
        } else {
            mColor = AppUtils.generateRandomColor();
        }
        if (getView() != null) {
            reloadMatchResults();
            View snackbar = getView().findViewById(R.id.banner);
            if (snackbar != null) {
                if (evt.didClearColorInput()) {
                    AppUtils.hideBanner(snackbar);
                } else {
                    // Tapping the banner opens a ScanDisplayFragment for the same event as a
                    // bottom sheet, only when the host is a BottomSheetActivity.
                    AppUtils.showColorableBanner(snackbar, evt.getColorable(), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (getActivity() instanceof BottomSheetActivity) {
                                ((BottomSheetActivity)getActivity()).showFragmentAsBottomSheet(ScanDisplayFragment.newInstance(evt));
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Puts the failure text in the overlay, in the same form as the nothing-found case in the
     * results handler.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(WebFailureEvent event) {
        if (getView() != null) {
            showLoadingView(true, false, getString(R.string.web_failure_message));
        }
    }

    /**
     * The adapter is looked up through the view rather than kept in a field, so this returns null
     * whenever the view is gone.
     */
    private SmartPaletteAdapter getAdapter() {
        return getView() != null ? (SmartPaletteAdapter)((RecyclerView)getView().findViewById(R.id.recyclerView)).getAdapter() : null;
    }

    /**
     * Only changes the stored color. No search happens until reloadMatchResults runs, and onResume
     * calls that only when no event is stored.
     */
    public void setColor(@ColorInt int color) {
        mColor = color;
    }

    /**
     * Inner class, so it uses the fragment's context and activity. Its list is filled only by the
     * ProductDetailCollection handler.
     */
    class SmartPaletteAdapter extends RecyclerView.Adapter<ViewHolder> {
        private final ArrayList<RemoteProductDetail>    mItems      = new ArrayList<>();
        private final Animation                         rotateAnim;

        SmartPaletteAdapter(Context context) {
            rotateAnim = AnimationUtils.loadAnimation(context, R.anim.rotate);
            rotateAnim.setRepeatCount(Animation.INFINITE);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Menu inflation and the horizontal layout manager are set once per holder; binding
            // only swaps titles, image and the colors adapter.
            View            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_smart_palette,parent,false);
            ViewHolder holder = new ViewHolder(view);
            holder.toolbar.inflateMenu(R.menu.smart_palette);
            holder.recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
            return holder;
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            RemoteProductDetail product = mItems.get(position);

            holder.toolbar.setTitle(product.findAttribute("name"));
            holder.toolbar.setSubtitle(product.findAttribute("vendor"));
            // Shows or hides the menu item at index 1 by whether the product has a URL, which
            // depends on the item order in R.menu.smart_palette.
            holder.toolbar.getMenu().getItem(1).setVisible(!TextUtils.isEmpty(product.getProductURL()));

            product.loadAndAttachImage(holder.imgPalette, holder.progress);

            // Each bind builds a new colors adapter for the product, replacing the one left by the
            // row's previous product.
            holder.recyclerView.setAdapter(new SmartPaletteColorsAdapter(product));
        }

        /**
         * Listeners are attached here and cleared on detach. They read getAdapterPosition() at
         * click time, so they act on whatever product the row currently shows.
         */
        @Override
        public void onViewAttachedToWindow(final ViewHolder holder) {
            super.onViewAttachedToWindow(holder);
            holder.imgPalette.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String uuid = mItems.get(holder.getAdapterPosition()).getUUID();
                    ActivityUtils.transitionFragmentForward((FragmentActivity)v.getContext(), PaletteItemDetailsFragment.newInstance(uuid), R.id.frame);
                }
            });
            // The save action uses an ImageView action view. When the menu item has no action
            // view, no save listener is set.
            ImageView v = (ImageView)holder.toolbar.getMenu().findItem(R.id.action_save).getActionView();
            if (v != null) {
                v.setImageResource(R.drawable.ic_palettes_light_24dp);
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        final RemoteProductDetail product = mItems.get(holder.getAdapterPosition());
                        final String name = product.findAttribute("name");
                        new MaterialDialog.Builder(v.getContext())
                                .title(R.string.palette_name)
                                .input(name, name, true, new MaterialDialog.InputCallback() {
                                    @Override
                                    public void onInput(MaterialDialog dialog, CharSequence input) {
                                        // An empty input falls back to the product name; for
                                        // example, a blank entry for product "Slate" saves a
                                        // palette named "Slate".
                                        CharSequence finalName = name;
                                        if (!TextUtils.isEmpty(input)) {
                                            finalName = input;
                                        }
                                        // The host activity must implement OnPaletteClickListener,
                                        // because the row's context is cast to it.
                                        saveSmartPalette((PaletteViewerFragment.OnPaletteClickListener)holder.itemView.getContext(),product, v, finalName.toString());
                                    }
                                })
                                .positiveColorRes(R.color.colorAccent)
                                .widgetColorRes(R.color.colorAccent)
                                .show();
                    }
                });
            }

            // Only action_view is handled, and only when a URL exists. The listener returns true
            // for every item.
            holder.toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    final RemoteProductDetail product = mItems.get(holder.getAdapterPosition());
                    switch (item.getItemId()) {
                        case R.id.action_view:
                            if (!TextUtils.isEmpty(product.getProductURL())) {
                                AppUtils.openBrowser(getActivity(),product.getProductURL());
                            }
                            break;
                    }
                    return true;
                }
            });
        }

        @Override
        public void onViewDetachedFromWindow(ViewHolder holder) {
            super.onViewDetachedFromWindow(holder);
            holder.imgPalette.setOnClickListener(null);
            holder.toolbar.setOnMenuItemClickListener(null);
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        /**
         * Save a quick palette that's just a collection of the potential matches
         */
        private void saveSmartPalette(final PaletteViewerFragment.OnPaletteClickListener activity, final RemoteProductDetail product, final View view,final String name) {

            // Saves the palette first, then one PaletteItem per displayable color, then one for
            // the product itself, all inside one async transaction. Each saved object is also
            // written into the cache. A product with 3 colors yields 4 items.
            final Palette newQuickPalette = new Palette(name,null);
            FlowManager.getDatabase(AppDatabase.class).beginTransactionAsync(new ITransaction() {
                @Override
                public void execute(DatabaseWrapper databaseWrapper) {
                    newQuickPalette.save(databaseWrapper);
                    AppDatabase.getInstance().getCache().setPalette(newQuickPalette);
                    for (Colorable colorResult : product.getDisplayableColors()) {
                        PaletteItem item = PaletteItem.create(newQuickPalette, colorResult);
                        item.save(databaseWrapper);
                        AppDatabase.getInstance().getCache().addOrUpdatePaletteItem(item);
                    }
                    PaletteItem item = PaletteItem.create(newQuickPalette,product);
                    item.save(databaseWrapper);
                    AppDatabase.getInstance().getCache().addOrUpdatePaletteItem(item);
                }
            }).success(new Transaction.Success() {
                @Override
                public void onSuccess(Transaction transaction) {
                    // Runs after the transaction succeeds. "View palette" hands the new palette to
                    // the host's listener, and OK just closes the dialog.
                    new MaterialDialog.Builder(view.getContext())
                            .content(R.string.saved_color_inspirations_to_smart_palette_message)
                            .positiveText(R.string.view_palette)
                            .negativeText(android.R.string.ok)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    activity.onPaletteClick(newQuickPalette);
                                }
                            })
                            .positiveColorRes(R.color.colorAccent)
                            .negativeColorRes(R.color.colorAccent)
                            .show();
                }
            }).build().execute();
        }
    }

    /**
     * Static and bound to one product. Colors are read from getDisplayableColors() on every call,
     * so count, binding and clicks all use the same list.
     */
    static class SmartPaletteColorsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final RemoteProductDetail mSmartPalette;

        SmartPaletteColorsAdapter(RemoteProductDetail smartPalette) {
            mSmartPalette = smartPalette;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View  root = LayoutInflater.from(parent.getContext().getApplicationContext()).inflate(R.layout.smart_palette_thumbnail, parent, false);
            return new RecyclerView.ViewHolder(root) {};
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            Colorable     rgb         = mSmartPalette.getDisplayableColors().get(position);
            // Storing the holder as the view's tag lets the click listener look up the row's
            // current adapter position.
            holder.itemView.setTag(holder);
            ((CircleView)holder.itemView).setColor(rgb.toColor());
        }

        @Override
        public void onViewAttachedToWindow(final RecyclerView.ViewHolder holder) {
            super.onViewAttachedToWindow(holder);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int              position = ((RecyclerView.ViewHolder)v.getTag()).getAdapterPosition();
                    Colorable   colorResult = mSmartPalette.getDisplayableColors().get(position);
                    // The posted event returns to the enclosing fragment's ColorInputEvent
                    // handler, which shows the banner and searches again with this color.
                    EventBus.getDefault().post(new ColorInputEvent(colorResult));
                }
            });
        }

        @Override
        public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
            super.onViewDetachedFromWindow(holder);
            holder.itemView.setOnClickListener(null);
        }

        @Override
        public int getItemCount() {
            return mSmartPalette.getDisplayableColors().size();
        }
    }

    /**
     * Looks up the row's child views once per holder so binding does not repeat findViewById.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        private final ImageView         imgPalette;
        private final RecyclerView      recyclerView;
        private final Toolbar           toolbar;
        private final ProgressBar       progress;

        ViewHolder(View root) {
            super(root);
            imgPalette = (ImageView) root.findViewById(R.id.imgPalette);
            recyclerView = (RecyclerView) root.findViewById(R.id.recyclerView);
            toolbar = (Toolbar) root.findViewById(R.id.toolbar);
            progress = (ProgressBar) root.findViewById(R.id.progress);
        }
    }
}
