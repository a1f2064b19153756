/*
 * Shows one color entry and lets the user file it into a palette: either a saved palette item read
 * from the local cache, or a product fetched over the web by UUID. The fragment arguments choose
 * the mode in onCreate. In product mode a loading dialog stays up until a ProductDetail or
 * WebFailureEvent arrives on the EventBus's main thread. onCreateView builds the palette spinner,
 * notes field and attribute list; onViewCreated wires the section toggles and the save, copy and
 * delete actions, then fills the views through the two updateView overloads. The click handlers
 * share and replace mPaletteItem, mPalette, mProductDetail and mIsNewPaletteItem, and the
 * spinner's selection callback overwrites mPalette. Tapping a color thumbnail either previews
 * coordinating colors or stores the color as the search criterion and switches to the products
 * tab.
 */
package com.welnemex.application.chroma.ui.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.welnemex.application.chroma.ChromaApplication;
import com.welnemex.application.chroma.R;
import com.welnemex.application.chroma.controllers.CoordinatingColorsAdapter;
import com.welnemex.application.chroma.datamodel.events.ColorInputEvent;
import com.welnemex.application.chroma.datamodel.events.WebFailureEvent;
import com.welnemex.application.chroma.datamodel.preference.GeneralAppPreferences;
import com.welnemex.application.chroma.datamodel.v2.AppDatabase;
import com.welnemex.application.chroma.datamodel.v2.Colorable;
import com.welnemex.application.chroma.datamodel.v2.Palette;
import com.welnemex.application.chroma.datamodel.v2.PaletteItem;
import com.welnemex.application.chroma.datamodel.v2.PaletteSwatchColorable;
import com.welnemex.application.chroma.datamodel.v2.ProductDetail;
import com.welnemex.application.chroma.datamodel.web.SearchManager;
import com.welnemex.application.chroma.ui.BottomNavigationView;
import com.welnemex.application.chroma.ui.CircleView;
import com.welnemex.application.chroma.ui.CustomFLoatingActionMenu;
import com.welnemex.application.chroma.util.AppUtils;
import com.welnemex.application.chroma.util.GlideApplicationModule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PaletteItemDetailsFragment extends Fragment {
    /**
     * Argument keys. PALETTE_KEY with PALETTE_ITEM_KEY selects saved-item mode, where both ids are
     * needed for the cache lookup; PRODUCT_UUID_KEY selects remote product mode.
     */
    private static final String PALETTE_ITEM_KEY = "palette_item_uuid_key";
    private static final String PALETTE_KEY = "palette_key";
    private static final String PRODUCT_UUID_KEY = "product_uuid";
    /**
     * True while the shown product has not been saved into a palette yet.
     */
    private boolean mIsNewPaletteItem = false;
    /**
     * The entry being shown. In product mode it stays null until the user saves or copies, and the
     * copy and save handlers replace it, so later notes edits and deletes act on the new object.
     */
    private PaletteItem mPaletteItem;
    /**
     * Target palette for Save. It is read from the cache in saved-item mode, and the spinner's
     * selection callback then overwrites it.
     */
    private Palette mPalette;
    /**
     * Product being shown. It comes from the palette item in saved-item mode, or from the
     * ProductDetail event in product mode.
     */
    private ProductDetail mProductDetail;
    /**
     * Attribute rows, created in onCreateView and filled by updateView(View, ProductDetail).
     */
    private AttributesAdapter mAdapter;
    /**
     * Created only in product mode. The two event handlers treat its presence as the sign that
     * this fragment sent the request.
     */
    private MaterialDialog loadingDialog;

    /**
     * Saved-item mode: stores both ids because the cache looks up an item by palette id and item
     * id together.
     */
    public static Fragment newInstance(PaletteItem item) {
        final PaletteItemDetailsFragment fragment = new PaletteItemDetailsFragment();
        final Bundle args = new Bundle();
        args.putString(PALETTE_KEY, item.getPaletteID());
        args.putString(PALETTE_ITEM_KEY, item.getId());
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Product mode: no palette item exists yet, so onCreate sends a product detail request for
     * this UUID.
     */
    public static Fragment newInstance(final String productUUID) {
        final Fragment fragment = new PaletteItemDetailsFragment();
        final Bundle args = new Bundle();
        args.putString(PRODUCT_UUID_KEY, productUUID);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Registration here is undone in onDestroy. Events can therefore arrive while no view exists,
     * which is why the handlers check getView().
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // We fully expect this loading process to produce the product detail later
        EventBus.getDefault().register(this);

        // So we know whether the item has not been saved into a palette yet
        mIsNewPaletteItem = getArguments().containsKey(PRODUCT_UUID_KEY);

        // Handle we were provided a known item locally
        if (getArguments().containsKey(PALETTE_ITEM_KEY)) {
            // The defaults apply only when an argument is absent or null; such ids miss the cache
            // and lead to the pop below.
            mPaletteItem = AppDatabase.getInstance().getCache().getPaletteItem(
                    getArguments().getString(PALETTE_KEY, "no_key_here"), getArguments().getString(PALETTE_ITEM_KEY, "oh_no!"));
            if (mPaletteItem == null) {
                // The fragment still goes on to create its view with a null item, so later code
                // guards against mPaletteItem being null.
                getFragmentManager().popBackStack(); // We are out of the view right now.
            } else {
                // This can be null if the palette is gone from the cache; Save then depends on the
                // spinner supplying a palette.
                mPalette = AppDatabase.getInstance().getCache().getPalette(mPaletteItem.getPaletteID());
                mProductDetail = mPaletteItem.getProduct();
            }
        } else if (getArguments().containsKey(PRODUCT_UUID_KEY)) {
            // If we need to go query for the item, handle this here.
            loadingDialog = new MaterialDialog.Builder(getActivity()).content("Loading").progress(true, -1).show();
            // The answer comes back as a ProductDetail or a WebFailureEvent, handled by the
            // onEvent methods below.
            SearchManager.getInstance(getContext()).sendProductDetailRequest(GeneralAppPreferences.getInstance().getColorCloudToken(),
                    getArguments().getString(PRODUCT_UUID_KEY));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable final ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_palette_color_details, container, false);

        // Create and Setup spinner view area
        onCreateSpinnerView((Spinner) view.findViewById(R.id.paletteSpinner));

        // Update the Notes Text Area
        final String notes = mPaletteItem != null ? mPaletteItem.getNotes() : "";

        /**
         * Setups up notes area in a typical Android way
         */
        final EditText editProductNotes = view.findViewById(R.id.editProductNotes);
        editProductNotes.setText(notes);
        // Captured once at view creation, and used as the fallback whenever the field is emptied.
        final String originalNotes = notes;

        // Notes are saved on every change rather than on leaving the screen.
        editProductNotes.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence charSequence, final int start, final int count, final int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, final int start, final int before, final int count) {
                // Before the product is saved no item exists, so edits made then are not stored
                // anywhere.
                if (mPaletteItem != null) {
                    // Clearing the field writes back the original notes instead of an empty
                    // string. Example: original "blue wall", user deletes all text, and "blue
                    // wall" is saved again; if the original was also empty, nothing is saved.
                    if (TextUtils.isEmpty(charSequence)) {
                        charSequence = originalNotes;
                    }

                    if (!TextUtils.isEmpty(charSequence)) {
                        mPaletteItem.setNotes(charSequence.toString());
                        mPaletteItem.save();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Setup the Image Presence Container
        final ImageView imgProduct = view.findViewById(R.id.selectedSwatchContainer);
        // The swatch/image area takes 70% of the screen height; on a 1920 px tall screen that is
        // Math.round(1344.0) = 1344 px.
        imgProduct.getLayoutParams().height = (int) Math.round(getResources().getDisplayMetrics().heightPixels * 0.7);
        imgProduct.requestLayout();
        // Attributes RecyclerView
        mAdapter = new AttributesAdapter();

        // Setup the recyclerview for the attributes
        final RecyclerView recyclerView = view.findViewById(R.id.attributesRecyclerView);
        // Attributes are listed vertically, one row per attribute.
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));

        recyclerView.setAdapter(mAdapter);

        return view;
    }

    /**
     * Connected to the onCreateView with the View object
     */
    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        // Two spans with HORIZONTAL orientation lay the color thumbnails out in two rows that
        // scroll sideways.
        super.onViewCreated(view, savedInstanceState);
        final RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2, GridLayoutManager.HORIZONTAL, false));

        // Nothing has been saved yet, so there is nothing to delete and no item to hold notes.
        if (mIsNewPaletteItem) {
            view.findViewById(R.id.txtDelete).setVisibility(View.GONE);
            view.findViewById(R.id.txtProductNotes).setVisibility(View.GONE);
        }

        // Create a new palette and copy this item into it
        view.findViewById(R.id.txtCopyAndSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For image entries, the new palette is built from the swatches held by the grid's
                // current adapter, none while the image is still loading. The cast expects that
                // adapter to be a ProductColorsAdapter.
                if (mPaletteItem != null) {
                    if (mPaletteItem.hasImage()) {
                        final RecyclerView rv = (RecyclerView) v.getRootView().findViewById(R.id.recyclerView);
                        if (rv == null) return;

                        AppUtils.createNewPaletteFromImage(mPaletteItem, rv.getAdapter() == null ? new ArrayList<Colorable>()
                                : ((ProductColorsAdapter) rv.getAdapter()).mItems);
                    } else {
                        // The returned copy replaces mPaletteItem, so later edits and deletes
                        // apply to the item in the new palette.
                        mPaletteItem = AppUtils.createNewPaletteAndCopyItem(getContext(), mPaletteItem);
                    }
                } else {
                    // Product mode: the product itself is copied into a new palette and the
                    // resulting item becomes the shown entry.
                    mPaletteItem = AppUtils.createNewPaletteAndCopyItem(getContext(), mProductDetail);
                }

                // Once a copy exists there is a saved item, so Delete becomes available and the
                // screen leaves new-item mode.
                if (mPaletteItem != null && getView() != null) {
                    getView().findViewById(R.id.txtDelete).setVisibility(View.VISIBLE);
                    mIsNewPaletteItem = false;
                }
            }
        });

        // Toggle the product details section
        view.findViewById(R.id.txtViewProductDetails).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                ((TextView) v).setText(v.isSelected() ? R.string.view_product_details : R.string.hide_product_details);
                onViewSelected(v, R.id.productDetailsContainer);
            }
        });

        view.findViewById(R.id.txtSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final TextView textView = (TextView) v;
                // Save takes two taps. The first tap changes the label to the confirm text and
                // opens the palette section; a tap while that label shows saves, restores the
                // label and closes the section. The match uses the trimmed label, ignoring case.
                final String text = textView.getText().toString().trim();

                if (text.equalsIgnoreCase(getString(R.string.tap_to_confirm_save))) {
                    onSaveClicked();

                    // Updates the text
                    textView.setText(R.string.save);

                    onViewSelected(v, R.id.paletteContainer);
                } else {
                    ((TextView) v).setText(R.string.tap_to_confirm_save);
                    onViewSelected(v, R.id.paletteContainer);
                }
            }
        });

        view.findViewById(R.id.txtDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The delete handler pops this screen whether or not an item exists.
                onDeleteClicked();
            }
        });

        // Palette Notes
        view.findViewById(R.id.txtProductNotes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                onViewSelected(v, R.id.productNotesContainer);
            }
        });

        // Product Colors
        view.findViewById(R.id.txtProductColors).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                onViewSelected(v, R.id.productColorsContainer);
            }
        });

        // In product mode both are usually still null here, and the ProductDetail event fills the
        // view later instead.
        if (mPaletteItem != null) {
            updateView(view, mPaletteItem);
        } else if (mProductDetail != null) {
            updateView(view, mProductDetail);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        final CustomFLoatingActionMenu floatingActionMenu = getActivity().findViewById(R.id.fab_menu);
        // The floating action menu is hidden while this screen is shown.
        floatingActionMenu.beGone(true);

        // If the item's palette is no longer in the cache, Delete is hidden.
        if (mPaletteItem != null && AppDatabase.getInstance().getCache().getPalette(mPaletteItem.getPaletteID()) == null) {
            getView().findViewById(R.id.txtDelete).setVisibility(View.GONE);
            mIsNewPaletteItem = false;
        }
    }

    /**
     * Removes this fragment from the event bus
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Called when we have a product detail loaded from other resources
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final ProductDetail detail) {
        // loadingDialog exists only in product uuid mode, since only that mode sends the request
        // these handlers answer; a saved item leaves other screens' answers alone.
        if (loadingDialog == null) return;
        loadingDialog.dismiss();
        // Kept so the save and copy actions can use it later.
        this.mProductDetail = detail;

        if (getView() != null) {
            updateView(getView(), detail);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final WebFailureEvent event) {
        // Only product mode reacts. The detail stays null, so Save would store an item without a
        // product.
        if (loadingDialog == null) return;
        loadingDialog.dismiss();

        if (getView() != null) {
            Snackbar.make(getView(), "Failure to Find Product", Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * Soft delete: the item is flagged, saved locally and uploaded rather than removed, and then
     * the screen pops immediately.
     */
    private void onDeleteClicked() {
        if (mPaletteItem != null) {
            mPaletteItem.setDeleted(true);
            mPaletteItem.save();

            // Upload this change
            AppDatabase.getInstance().uploadSinglePaletteItem(mPaletteItem);


            if (getView() != null) {
                Snackbar.make(getView(), R.string.product_deleted_snack_message, Snackbar.LENGTH_SHORT).show();
            }
        }

        // Runs even when there is no item, so in unsaved product mode Delete just leaves the
        // screen.
        getFragmentManager().popBackStackImmediate();
    }

    /**
     * Requires a palette from the spinner or the cache. It either creates a new item in that
     * palette or moves the existing one there, attaches the product, and refuses to save a product
     * the palette already holds.
     */
    private void onSaveClicked() {
        if (mPalette == null) {
            Toast.makeText(getActivity(), R.string.palette_selection_toast_message, Toast.LENGTH_SHORT).show();
        } else {
            if (mPaletteItem == null) {
                mPaletteItem = new PaletteItem(mPalette);
            } else {
                // todo: is this the right line????
                // or should we instead suggest the ability to 'copy item'
                // The cache drops the item from the palette it leaves.
                if (!mPalette.getId().equals(mPaletteItem.getPaletteID())) {
                    // Removal happens while the item still carries its old palette id, before the
                    // id is changed on the next line.
                    AppDatabase.getInstance().getCache().removePaletteItem(mPaletteItem);
                }
                mPaletteItem.setPaletteID(mPalette.getId());
            }

            mPaletteItem.setProduct(mProductDetail);

            // Does this palette already have this product

            if (mPaletteItem.hasProduct() && mPalette.containsItem(mPaletteItem.getProduct())) {
                showColorExistsAlert();
            } else {
                // Save this puppy
                mPaletteItem.setSynced(false);
                // Marks the item as not yet synced, undeletes the target palette and refreshes its
                // last-viewed time before the asynchronous save and the upload below.
                mPalette.setDeleted(false);
                mPalette.lastViewedAtUpdate();
                mPaletteItem.async().save();

                if (getView() != null) {
                    Snackbar.make(getView(), getString(R.string.formatted_saved_product_in, mPalette.getName()), Snackbar.LENGTH_SHORT).show();
                }


                // Make the delete button now say ready to delete this
                if (getView() != null) {
                    // The item now lives in a palette, so Delete is shown and its label names that
                    // palette.
                    getView().findViewById(R.id.txtDelete).setVisibility(View.VISIBLE);
                }


                if (getView() != null) {
                    ((TextView) getView().findViewById(R.id.txtDelete)).setText(getString(R.string.delete_in_formmatted, mPalette.getName()));
                }

                // Upload this change
                AppDatabase.getInstance().uploadSinglePaletteItem(mPaletteItem);
            }
        }
    }

    /**
     * Opens or closes the container that belongs to the given view with an animation.
     */
    public void onViewSelected(final View v, final int containerResId) {
        // The container is looked up among the siblings of the selected view
        final View container = ((View) v.getParent()).findViewById(containerResId);

        if (v.isSelected()) {
            v.setSelected(false);
            container.animate()
                    .alpha(0.0f)
                    .translationYBy(-0.25f * container.getHeight())
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            container.setVisibility(View.GONE);
                        };
                    });
        } else {
            v.setSelected(true);
            container.animate()
                    .translationYBy(0.25f * container.getHeight())
                    .alpha(1.0f)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);

                            if (getView() != null) {
                                ((NestedScrollView) getView().findViewById(R.id.nestedScrollView))
                                        .smoothScrollBy(0, container.getHeight());
                            }

                            container.setVisibility(View.VISIBLE);
                        };
                    });

            // The container must be visible before the animation runs, or the fade-in would not be
            // seen.
            container.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The palette named in the message is the cache's last active palette, looked up separately
     * from mPalette.
     */
    private void showColorExistsAlert() {
        // todo: fill with more detailed message
        // todo: add ability to view the duplicate item
        // fetch last used palette!
        Palette someOtherPalette = AppDatabase.getInstance().getCache().findLastActivePalette();

        new MaterialDialog.Builder(getActivity())
                .content(getString(R.string.formatted_color_swatch_already_exists, someOtherPalette.getName()))
                .positiveColorRes(R.color.process_blue)
                .positiveText(android.R.string.ok)
                .show();
    }

    /**
     * Fills the palette spinner and preselects the last active palette.
     */
    private void onCreateSpinnerView(final Spinner spinner) {
        // The spinner shows every cached palette in cache order, and positions below index into
        // this same list.
        final List<Palette> palettes = AppDatabase.getInstance().getCache().getPalettes();

        // Warn when there is no palette to choose from
        if (palettes.isEmpty() && getView() != null) {
            Snackbar.make(getView(), R.string.palette_must_be_created_snack_message, Snackbar.LENGTH_SHORT).show();
        }

        final PaletteSpinnerAdapter paletteAdapter = new PaletteSpinnerAdapter(getActivity(), palettes);
        paletteAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        spinner.setAdapter(paletteAdapter);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> adapterView, final View view, final int position, final long id) {
                // This also fires for the programmatic setSelection below, so the default palette
                // becomes mPalette without a user tap.
                mPalette = (Palette) adapterView.getAdapter().getItem(position);
            }

            @Override
            public void onNothingSelected(final AdapterView<?> adapterView) {
            }
        });

        if (palettes.size() > 0) {
            // Defaults the selection to a palette the user last used
            Palette selectedPalette = AppDatabase.getInstance().getCache().findLastActivePalette();
            // Counts the palettes before the one whose id matches. Example: a match at the third
            // palette gives position 2.
            int selectedPosition = 0;

            if (selectedPalette != null) {
                for (final Palette p : palettes) {
                    if (p.getId().equals(selectedPalette.getId())) {
                        break;
                    }

                    ++selectedPosition;
                }

                // Trigger item selected on them default
                spinner.setSelection(selectedPosition);
                // The early return means the animated selection below runs only when there is no
                // last active palette, and it then picks position 0.
                return;
            }

            spinner.setSelection(selectedPosition, true);
        }
    }


    /**
     * The view argument is only tested for null; all lookups go through getView(). Image items
     * load the picture and fill the grid with swatches generated from it. Other items show their
     * color, set up the color grid with the coordinating list, and then specialise for products,
     * web colors or scan readings.
     */
    public void updateView(final View view, final PaletteItem paletteItem) {
        if (view != null) {
            final View root = getView();

            if (root != null) {
                if (mPalette != null) {
                    ((TextView) root.findViewById(R.id.txtDelete)).setText(getString(R.string.delete_in_formmatted, mPalette.getName()));
                }

                // Update the Action Description
                if (paletteItem.hasImage()) {
                    // We encourage an action
                    root.findViewById(R.id.txtViewProductDetails).setVisibility(View.GONE);
                    ((TextView) root.findViewById(R.id.txtActionHeader)).setText(R.string.image_actions);

                    // the selected swatch container
                    final ImageView imageView = root.findViewById(R.id.selectedSwatchContainer);
                    // A remote URL is preferred; without one, the "localFileName" entry of the
                    // item's image JSON is loaded.
                    String url = paletteItem.getUrl();

                    if (TextUtils.isEmpty(url)) {
                        url = paletteItem.getImage().get("localFileName").getAsString();
                    }

                    Glide.with(ChromaApplication.ApplicationContext).load(url).asBitmap().centerCrop().dontAnimate()
                            .into(new BitmapImageViewTarget(imageView) {
                                @Override
                                protected void setResource(final Bitmap resource) {
                                    super.setResource(resource);
                                    this.view.setImageBitmap(resource);

                                    // The load can finish after the fragment has lost its view, so
                                    // swatches are built only while a view still exists.
                                    if (getView() != null) {
                                        android.support.v7.graphics.Palette imagePalette = android.support.v7.graphics.Palette.from(resource).generate();
                                        final RecyclerView rv = root.findViewById(R.id.recyclerView);
                                        // This adapter has no coordinating list, so tapping one of
                                        // these swatches starts a product search directly.
                                        rv.setAdapter(new ProductColorsAdapter(getActivity(), imagePalette));
                                    }
                                }
                            });
                } else {
                    // Connect the adapter with the recyclerview
                    root.<RecyclerView>findViewById(R.id.recyclerView).setAdapter(new ProductColorsAdapter(
                            getActivity(),
                            paletteItem,
                            root.<RecyclerView>findViewById(R.id.coordinatingColorsRecyclerView)
                    ));

                    // Update the Swatch to a color
                    int color = paletteItem.toColor();
                    // The whole swatch area is painted with the item's color.
                    root.findViewById(R.id.selectedSwatchContainer).setBackgroundColor(color);

                    if (paletteItem.hasProduct()) {
                        // Delegates to the product overload, which replaces the grid adapter just
                        // set with the product's displayable colors.
                        updateView(root, paletteItem.getProduct());
                    } else if (paletteItem.hasWebColor()) {
                        root.findViewById(R.id.productDetailsContainer).setVisibility(View.GONE);
                        root.findViewById(R.id.txtViewProductDetails).setVisibility(View.GONE);
                        ((TextView) root.findViewById(R.id.txtActionHeader)).setText(R.string.color_actions);
                    } else if (paletteItem.hasChromaReading()) {
                        root.findViewById(R.id.txtViewProductDetails).setVisibility(View.GONE);
                        ((TextView) root.findViewById(R.id.txtActionHeader)).setText(R.string.scan_actions);
                        root.findViewById(R.id.txtInspect).setVisibility(View.VISIBLE);
                        root.findViewById(R.id.txtInspect).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                if (getActivity() != null) {
                                    BottomNavigationView navigationView = getActivity().findViewById(R.id.bottomBar);
                                    final QuickInspectFragment inspectFragment = navigationView.getInspectionFragment();
                                    // The scan reading becomes the inspection reference and the
                                    // sample is cleared; the tab switch is then done by simulating
                                    // a tap on the inspect tab.
                                    inspectFragment.getInspection().setReference(paletteItem.getChromaReading());
                                    inspectFragment.getInspection().setSample(null);

                                    navigationView.onClick(navigationView.findViewById(R.id.action_inspect_container));
                                }
                            }
                        });
                    }
                }
            }

        }
    }

    /**
     * Appends the product's attributes to any rows already present, shows the product image,
     * offers a product-page or manufacturer link, and puts the product's colors in the grid with
     * the coordinating list.
     */
    private void updateView(final View root, final ProductDetail productDetail) {
        // Add Attribute
        mAdapter.add(productDetail.getAttributes());
        mAdapter.notifyDataSetChanged();

        // the selected swatch container
        final ImageView imageView = root.findViewById(R.id.selectedSwatchContainer);

        // When it returns true, the swatch background also gets the product's color.
        if (productDetail.loadAndAttachImage(imageView, null)) {
            imageView.setBackgroundColor(productDetail.toColor());
        }

        // check for a product URL
        final String url = productDetail.getProductURL();

        if (TextUtils.isEmpty(url)) {
            root.findViewById(R.id.txtVisitProductPage).setVisibility(View.GONE);
        } else {
            // The URL rides on the view's tag so the click handler reads it from the tapped view.
            root.findViewById(R.id.txtVisitProductPage).setTag(url);
            root.findViewById(R.id.txtVisitProductPage).setVisibility(View.VISIBLE);
            root.findViewById(R.id.txtVisitProductPage).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    AppUtils.openBrowser(getActivity(), view.getTag().toString());
                }
            });
        }

        // The vendor information
        String vURL = productDetail.getVendorURL();
        // The vendor link shows only when there is no product URL, so at most one of the two links
        // is visible.
        if (!TextUtils.isEmpty(vURL) && TextUtils.isEmpty(url)) {
            root.findViewById(R.id.txtVisitManufacturer).setTag(vURL);
            root.findViewById(R.id.txtVisitManufacturer).setVisibility(View.VISIBLE);
            root.findViewById(R.id.txtVisitManufacturer).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    AppUtils.openBrowser(getActivity(), view.getTag().toString());
                }
            });
        } else {
            root.findViewById(R.id.txtVisitManufacturer).setVisibility(View.GONE);
        }

        // Connect the adapter with the recyclerview
        final RecyclerView recyclerView = root.findViewById(R.id.recyclerView);
        recyclerView.setAdapter(new ProductColorsAdapter(
                getActivity(),
                productDetail.getDisplayableColors(),
                root.<RecyclerView>findViewById(R.id.coordinatingColorsRecyclerView))
        );
    }

    private static class PaletteSpinnerAdapter extends ArrayAdapter<Palette> {
        /**
         * Special Constructor with Simple Layout
         */
        public PaletteSpinnerAdapter(final Context context, final List<Palette> objects) {
            // Only the closed spinner uses the custom row; the drop-down uses the platform's
            // one-line layout, which shows the palette's toString().
            super(context, R.layout.listitem_palette, objects);
            setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            Holder holder;
            View view = convertView;

            // A recycled row reuses the views cached in its Holder tag instead of searching for
            // them again.
            if (convertView == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.listitem_palette, parent, false);
                holder = new Holder((TextView) view.findViewById(R.id.txtPaletteDescription),
                        (TextView) view.findViewById(R.id.txtPaletteName),
                        (ImageView) view.findViewById(R.id.imageView1));
                view.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }

            // Fetch the palette
            final Palette palette = getItem(position);

            // Set the Palette Name + description
            holder.txtName.setText(palette.getName());
            // Palettes with no notes show a placeholder description.
            if (!TextUtils.isEmpty(palette.getNotes())) {
                holder.txtDescription.setText(palette.getNotes());
            } else {
                holder.txtDescription.setText(R.string.no_description_found_message);
            }

            // Find the first image in this palette, use it
            PaletteItem paletteImage = AppDatabase.getInstance().getCache().getFirstPaletteImage(palette.getId());

            if (paletteImage != null) {
                holder.imageView.setVisibility(View.VISIBLE);
                GlideApplicationModule.load(holder.imageView, paletteImage.getUrl());
            } else {
                holder.imageView.setVisibility(View.GONE);
            }

            return view;
        }
    }

    /**
     * Where we perform the binding to the view, minimizing the lookup times on adapter usage.
     */
    private static class Holder {
        private final TextView txtDescription;
        private final TextView txtName;
        private final ImageView imageView;

        private Holder(final TextView txtDescription, final TextView txtName, final ImageView imageView) {
            this.txtDescription = txtDescription;
            this.txtName = txtName;
            this.imageView = imageView;
        }
    }

    /**
     * Each attribute is a JSON object whose first entry gives the label and the value; rows
     * alternate two background colors.
     */
    private final static class AttributesAdapter extends RecyclerView.Adapter {
        private final JsonArray mAttributes = new JsonArray();

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            final View view = LayoutInflater.from(parent.getContext().getApplicationContext()).inflate(R.layout.listitem_product_attribute, parent, false);
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            // Only the first entry of each attribute object is shown.
            Map.Entry<String, JsonElement> element = mAttributes.get(position).getAsJsonObject().entrySet().iterator().next();
            TextView txtKeyName = (TextView) holder.itemView.findViewById(R.id.txtAttributeName);
            // Underscores become spaces before capitalizing, e.g. "finish_type" becomes "finish
            // type".
            txtKeyName.setText(AppUtils.capitalize(element.getKey().replace("_", " ")));

            TextView txtValueName = (TextView) holder.itemView.findViewById(R.id.txtAttributeValue);
            String value = element.getValue().getAsString();

            // Add some friendly stuff here.
            if (value.startsWith("http")) {
                // A value starting with "http" becomes a single tappable link labelled with a
                // string resource, and the key label is hidden.
                final Spanned linkText = Html.fromHtml(String.format("<a href='%s'>%s</a>", value, holder.itemView.getContext().getString(R.string.tap_to_view_attribute_url)));
                txtValueName.setText(linkText);
                txtValueName.setMovementMethod(LinkMovementMethod.getInstance());
                txtValueName.setGravity(Gravity.CENTER_HORIZONTAL);
                txtKeyName.setVisibility(View.GONE);
            } else {
                // Rows are recycled, so the label and gravity are reset after a url row.
                txtKeyName.setVisibility(View.VISIBLE);
                txtValueName.setGravity(Gravity.START);
                txtValueName.setText(value);
                Linkify.addLinks(txtValueName, Linkify.WEB_URLS);
            }

            int backgroundColorRes;

            // Even positions use the primary color and odd positions the secondary color, e.g.
            // rows 0, 2 and 4 share one background.
            if (position % 2 == 0) {
                backgroundColorRes = R.color.colorPrimary;
            } else {
                backgroundColorRes = R.color.colorSecondary;
            }

            holder.itemView.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), backgroundColorRes));
            txtKeyName.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.colorPrimaryDark));
            txtValueName.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.colorPrimaryDark));
        }

        @Override
        public int getItemCount() {
            return mAttributes.size();
        }

        /**
         * Appends without clearing. The product and vendor URLs are skipped because updateView
         * shows them as separate link buttons.
         */
        public void add(final JsonArray attributes) {
            for (final JsonElement attr : attributes) {
                final String fieldName = attr.getAsJsonObject().entrySet().iterator().next().getKey();

                if (fieldName.equals("product_url") || fieldName.equals("vendor_url")) {
                    continue;
                }

                mAttributes.add(attr);
            }
        }
    }

    /**
     * An Adapter for displaying the colors of a product, palette item or image
     */
    private class ProductColorsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements CoordinatingColorsAdapter.OnItemSelectedListener {
        private final List<Colorable> mItems = new ArrayList<>();
        private final Context mContext;
        private final RecyclerView mCoordinatingRecyclerView;

        /**
         * Shared base for the list and palette-item constructors; starts with no colors.
         */
        private ProductColorsAdapter(final Context context, final RecyclerView recyclerView) {
            mContext = context;
            mCoordinatingRecyclerView = recyclerView;
        }

        public ProductColorsAdapter(final Context context, final android.support.v7.graphics.Palette palette) {
            mContext = context;
            mCoordinatingRecyclerView = null;

            // One entry per swatch the generated palette found, in the order getSwatches returns
            // them.
            for (final android.support.v7.graphics.Palette.Swatch swatch : palette.getSwatches()) {
                mItems.add(new PaletteSwatchColorable(swatch));
            }
        }

        public ProductColorsAdapter(final Context context, final List<Colorable> values, final RecyclerView coordinatingRecyclerView) {
            this(context, coordinatingRecyclerView);
            mItems.addAll(values);
        }

        public ProductColorsAdapter(final Context context, final PaletteItem paletteItem, final RecyclerView coordinatingRecyclerView) {
            this(context, coordinatingRecyclerView);

            // A product item shows all of the product's displayable colors; any other item shows
            // just its own color.
            if (paletteItem.hasProduct()) {
                mItems.addAll(paletteItem.getProduct().getDisplayableColors());
            } else {
                mItems.add(paletteItem);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            final View child = LayoutInflater.from(mContext).inflate(R.layout.smart_palette_thumbnail, parent, false);
            // The Colorable is read from the view's tag, which onBindViewHolder sets, so a
            // recycled thumbnail reports its current color.
            child.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    onColorThumbnailClicked((Colorable) v.getTag());
                }
            });

            return new RecyclerView.ViewHolder(child) {
            };
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            final CircleView child = (CircleView) holder.itemView;
            final Colorable data = mItems.get(position);
            child.setTag(data);
            child.setColor(data.toColor());
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        /**
         * Links positional association with behavior
         * @param colorObject the object representing the color [Colorable]
         */
        private void onColorThumbnailClicked(final Colorable colorObject) {
            // With a coordinating list, the first tap creates its adapter and sizes the list, and
            // every tap updates the preview color. Without one, the tap acts as choosing the color
            // for search.
            if (mCoordinatingRecyclerView != null) {
                // Setup the adapter (alot of work for something that should always be there.)
                CoordinatingColorsAdapter adapter = (CoordinatingColorsAdapter) mCoordinatingRecyclerView.getAdapter();

                if (adapter == null) {
                    adapter = new CoordinatingColorsAdapter(colorObject);
                    adapter.setOnItemSelectedListener(this);
                    // Sized so every coordinating row fits without inner scrolling: 125 dp per
                    // row, e.g. 4 rows give dpToPx(125) * 4.
                    final int height = (AppUtils.dpToPx(125)) * adapter.getItemCount();

                    // insure the layout height is high
                    mCoordinatingRecyclerView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
                    mCoordinatingRecyclerView.setLayoutManager(new LinearLayoutManager(mContext, RecyclerView.VERTICAL, false));
                    mCoordinatingRecyclerView.setAdapter(adapter);
                }

                adapter.setPreviewColor(colorObject);
                adapter.notifyDataSetChanged();

                // After 250 ms, scrolls down by twice the color grid's height to bring the
                // coordinating list into view.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getView() != null) {
                            ((NestedScrollView) getView().findViewById(R.id.nestedScrollView))
                                    .smoothScrollBy(0, Math.round(getView().findViewById(R.id.recyclerView).getHeight() * 2));
                        }
                    }
                }, 250);
            } else {
                onColorSelected(null, colorObject);
            }
        }

        @Override
        public void onColorSelected(final CoordinatingColorsAdapter adapter, final Colorable color) {
            final ColorInputEvent colorInputEvent = new ColorInputEvent(color);
            GeneralAppPreferences.getInstance().getSearchCriteria().setColorInfo(colorInputEvent).save();

            // Announce the selected color
            EventBus.getDefault().post(colorInputEvent);

            // Jump to the product results
            final BottomNavigationView navigationView = getActivity().findViewById(R.id.bottomBar);
            // The tab is cleared first, so the click that follows acts on an unselected tab.
            navigationView.findViewById(R.id.action_products_container).setSelected(false);
            navigationView.onClick(navigationView.findViewById(R.id.action_products_container));
        }
    }
}
