/*
 * Edits one palette taken from AppCache by the id in the fragment arguments. Changes to the name
 * and notes go through applyFields, which saves and uploads only when they differ from the stored
 * palette. The grid's items are reloaded from the cache in onResume and on EventBus item-change
 * events for this palette. An ItemTouchHelper moves items in the adapter while drags, started by
 * the adapter's long press through onStartDrag, set mDragging. This flag suppresses the reloads
 * until the drag ends.
 */
package com.welnemex.application.chroma.activity;

import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.welnemex.application.chroma.R;
import com.welnemex.application.chroma.controllers.OnPaletteDetailClickListener;
import com.welnemex.application.chroma.controllers.PaletteItemsAdapter;
import com.welnemex.application.chroma.datamodel.events.PaletteItemChangedEvent;
import com.welnemex.application.chroma.datamodel.v2.AppDatabase;
import com.welnemex.application.chroma.datamodel.v2.Palette;
import com.welnemex.application.chroma.datamodel.v2.PaletteItem;
import com.welnemex.application.chroma.ui.listeners.ItemTouchHelperViewHolder;
import com.welnemex.application.chroma.ui.listeners.OnStartDragListener;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Edits one palette: its name and notes, the order of its items (drag after a long press), a
 * photo to add, and sharing. Only the palette id is kept; the palette and its items are read from
 * AppCache.
 */
public class PaletteEditorFragment extends Fragment implements OnStartDragListener {

    /**
     * Bundle key for the palette id set by newInstance and read in onCreate.
     */
    private static final String PALETTE_ID_KEY = "com.welnemex.extras.PALETTE_ID";

    /**
     * Read once in onCreate; this same object is edited, saved and uploaded by applyFields.
     */
    private Palette mPalette;
    private PaletteItemsAdapter mAdapter;
    private ItemTouchHelper mItemTouchHelper;
    private EditText mName;
    private EditText mNotes;
    /**
     * True only while an item is in the drag state, so item-change events do not reset the grid
     * under the user's finger.
     */
    private boolean mDragging;

    public static PaletteEditorFragment newInstance(Palette palette) {
        PaletteEditorFragment fragment = new PaletteEditorFragment();
        Bundle args = new Bundle();
        // Only the id is stored, so a recreated fragment reads the palette from the cache again
        // instead of holding a stale object.
        args.putString(PALETTE_ID_KEY, palette.getId());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Requires arguments carrying the id, so the fragment must be created through newInstance.
        mPalette = AppDatabase.getInstance().getCache().getPalette(getArguments().getString(PALETTE_ID_KEY));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_palette_editor, container, false);
        mName = (EditText) view.findViewById(R.id.editPaletteName);
        mNotes = (EditText) view.findViewById(R.id.editPaletteNotes);
        mName.setText(mPalette.getName());
        mNotes.setText(mPalette.getNotes());

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), getResources().getInteger(R.integer.color_browser_column_count)));
        // The adapter starts empty, and onResume fills it from the cache. The host activity must
        // implement OnPaletteDetailClickListener, or this cast fails.
        mAdapter = new PaletteItemsAdapter(getContext(), (OnPaletteDetailClickListener) getActivity(), new ArrayList<PaletteItem>(), this);
        recyclerView.setAdapter(mAdapter);
        mItemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.Callback() {
            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // All four directions let an item move to any cell of the grid; the zero swipe
                // flags turn swiping off, which leaves onSwiped empty.
                return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0);
            }

            // Dragging starts from the adapter's long press, through onStartDrag.
            @Override
            public boolean isLongPressDragEnabled() {
                return false;
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
                // The adapter does the reordering; returning true tells the helper the move
                // happened so it keeps tracking the new position.
                mAdapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            }

            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                super.onSelectedChanged(viewHolder, actionState);
                // A release changes the state away from drag, which clears the flag and lets event
                // reloads resume.
                mDragging = actionState == ItemTouchHelper.ACTION_STATE_DRAG;
                if (viewHolder instanceof ItemTouchHelperViewHolder) {
                    ((ItemTouchHelperViewHolder) viewHolder).onItemSelected();
                }
            }

            @Override
            public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                super.clearView(recyclerView, viewHolder);
                if (viewHolder instanceof ItemTouchHelperViewHolder) {
                    ((ItemTouchHelperViewHolder) viewHolder).onItemClear();
                }
            }
        });
        mItemTouchHelper.attachToRecyclerView(recyclerView);
        // Registered here and unregistered in onDestroyView, so events arrive only while mAdapter
        // and the views exist.
        EventBus.getDefault().register(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // An item may have been changed or removed on its details screen.
        reloadPaletteColors();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen saves the fields, which covers back navigation and switching apps.
        applyFields();
    }

    /**
     * A changed name or notes is saved and uploaded when the screen is left or the palette shared.
     */
    private void applyFields() {
        String name = mName.getText().toString();
        String notes = mNotes.getText().toString();
        // Null notes count as empty, so opening a palette with no notes and leaving the field
        // blank is no change. For the name, a stored null never equals the field text, so it
        // always counts as a change and the palette is saved.
        if (!name.equals(mPalette.getName()) || !notes.equals(mPalette.getNotes() == null ? "" : mPalette.getNotes())) {
            mPalette.setName(name);
            mPalette.setNotes(notes);
            // Marked unsynced before the save, so the stored row still shows the edit as pending
            // if the upload does not complete.
            mPalette.setSynced(false);
            mPalette.save();
            AppDatabase.getInstance().uploadSinglePalette(mPalette);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    public void reloadPaletteColors() {
        // Replaces the grid contents with the cache's current items for this palette, which also
        // drops items deleted elsewhere.
        mAdapter.reset(AppDatabase.getInstance().getCache().getPaletteItems(mPalette));
    }

    /**
     * Items are saved in the background, e.g. a new photo, so the grid follows each change to this
     * palette, except during a drag, whose own saves the adapter already shows.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PaletteItemChangedEvent event) {
        // Events for other palettes are ignored; the ids are compared with equals, so
        // mPalette.getId() must not be null.
        if (!mDragging && mPalette.getId().equals(event.getChangedItem().getPaletteID())) {
            reloadPaletteColors();
        }
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        // Hands the holder to the helper, which is needed because isLongPressDragEnabled returns
        // false.
        mItemTouchHelper.startDrag(viewHolder);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.palette_editor, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_add_photo:
                ((MainActivity) getActivity()).startCameraIntent();
                return true;
            case R.id.action_share:
                // Applied first so the shared palette carries the name and notes now on screen.
                applyFields();
                // A share needs every image uploaded.
                if (!mPalette.hasUnSyncedImages()) {
                    AppDatabase.getInstance().sharePalette(mPalette);
                } else {
                    Snackbar.make(getView(), R.string.palette_images_uploading_message, Snackbar.LENGTH_LONG).show();
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
