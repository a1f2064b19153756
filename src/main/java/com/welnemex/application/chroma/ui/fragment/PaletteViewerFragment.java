/*
 * Lists palettes as cards, each showing the palette's name, its notes and a horizontal grid of its
 * palette items, with menu actions to add, search and sort. The adapter keeps two lists:
 * mPalettesImmutable holds every palette and mPalettes holds the ones on screen, which the search
 * filter and its close listener replace. onResume reloads both lists from the database cache and
 * sorts them by last use. While the view exists, PaletteChangedEvent handling removes deleted
 * palettes and appends new ones. Clicks on a palette or on its items go to an
 * OnPaletteClickListener taken from the host activity or, failing that, from the target fragment.
 */
package com.welnemex.application.chroma.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.raizlabs.android.dbflow.structure.AsyncModel;
import com.raizlabs.android.dbflow.structure.BaseModel;
import com.welnemex.application.chroma.R;
import com.welnemex.application.chroma.controllers.OnPaletteDetailClickListener;
import com.welnemex.application.chroma.controllers.PaletteItemsAdapter;
import com.welnemex.application.chroma.datamodel.events.PaletteChangedEvent;
import com.welnemex.application.chroma.datamodel.v2.AppDatabase;
import com.welnemex.application.chroma.datamodel.v2.Palette;
import com.welnemex.application.chroma.datamodel.v2.PaletteItem;
import com.welnemex.application.chroma.util.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PaletteViewerFragment extends RecyclerViewFragment {

  /**
   * An inner class, so it reaches the fragment's mListener and mAdapter. Every change to the full
   * set goes to both lists; only filtering alters mPalettes alone, and closing search copies
   * mPalettesImmutable back over it.
   */
  public class PaletteAdapter extends RecyclerView.Adapter<PaletteViewHolder> implements Filterable {

    private final List<Palette> mPalettesImmutable = new ArrayList<>();
    private final List<Palette> mPalettes = new ArrayList<>();
    private final Context mContext;

    public PaletteAdapter(Context context, List<Palette> objects) {
      mContext = context;
      mPalettes.addAll(objects);
      mPalettesImmutable.addAll(objects);
    }

    public void add(Palette object) {
      mPalettes.add(object);
      mPalettesImmutable.add(object);
    }

    public Palette getItem(int position) {
      return mPalettes.get(position);
    }

    @Override
    public PaletteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      final View root = LayoutInflater.from(mContext).inflate(R.layout.view_palette, parent, false);
      final PaletteViewHolder holder = new PaletteViewHolder(root);
      // One listener serves both text views and looks up the position only when clicked, so it
      // follows the row's current item after inserts, removals or a new filter.
      final View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (mListener != null) {
            mListener.onPaletteClick(getItem(holder.getAdapterPosition()));
          }
        }
      };
      holder.txtPaletteDescription.setOnClickListener(listener);
      holder.txtPaletteName.setOnClickListener(listener);
      return holder;
    }

    @Override
    public void onBindViewHolder(PaletteViewHolder holder, int position) {
      Palette palette = getItem(position);
      holder.txtPaletteName.setText(palette.getName());
      holder.txtPaletteDescription.setText(palette.getNotes());

      // Palette items are read from the cache on every bind, and the row's inner grid gets a new
      // PaletteItemsAdapter each time, with mListener for item clicks. A null or empty result
      // hides the grid and shows txtNoData instead.
      List<PaletteItem> items = AppDatabase.getInstance().getCache().getPaletteItems(palette);
      if (items != null && !items.isEmpty()) {
        PaletteItemsAdapter adapter = new PaletteItemsAdapter(mContext, mListener, items, null);
        holder.recyclerView.setVisibility(View.VISIBLE);
        holder.txtNoData.setVisibility(View.GONE);
        // With fewer than 5 swatches they sit in one horizontal row; from 5 on, in two rows.
        ((GridLayoutManager) holder.recyclerView.getLayoutManager()).setSpanCount(adapter.getItemCount() < 5 ? 1 : 2);
        holder.recyclerView.setAdapter(adapter);
      } else {
        holder.recyclerView.setVisibility(View.GONE);
        holder.txtNoData.setVisibility(View.VISIBLE);
      }
    }

    @Override
    public int getItemCount() {
      return mPalettes.size();
    }

    /**
     * Sorts both lists the same way, so the order survives filtering and closing search. resId is
     * a sort menu item id; any other id leaves the order unchanged but still redraws.
     */
    public void sort(int resId) {
      switch (resId) {
        case R.id.action_sort_last_used:
          Collections.sort(mAdapter.mPalettes, new Comparator<Palette>() {
            @Override
            public int compare(Palette lhs, Palette rhs) {
              // The most recently viewed come first. A palette with no last-viewed time goes after
              // one that has it; two without one are equal.
              return rhs.getLastViewedAt() == null ? (lhs.getLastViewedAt() == null ? 0 : -1) : lhs.getLastViewedAt() == null ? 1 : rhs.getLastViewedAt().compareTo(lhs.getLastViewedAt());
            }
          });
          Collections.sort(mAdapter.mPalettesImmutable, new Comparator<Palette>() {
            @Override
            public int compare(Palette lhs, Palette rhs) {
              return rhs.getLastViewedAt() == null ? (lhs.getLastViewedAt() == null ? 0 : -1) : lhs.getLastViewedAt() == null ? 1 : rhs.getLastViewedAt().compareTo(lhs.getLastViewedAt());
            }
          });
          break;
        case R.id.action_sort_alphabet:
          Collections.sort(mAdapter.mPalettes, new Comparator<Palette>() {
            @Override
            public int compare(Palette lhs, Palette rhs) {
              // String.compareTo orders by character code, so the order is case-sensitive: "Zebra"
              // sorts before "apple".
              return lhs.getName().compareTo(rhs.getName());
            }
          });
          Collections.sort(mAdapter.mPalettesImmutable, new Comparator<Palette>() {
            @Override
            public int compare(Palette lhs, Palette rhs) {
              return lhs.getName().compareTo(rhs.getName());
            }
          });
          break;
      }
      mAdapter.notifyDataSetChanged();
    }

    @Override
    public Filter getFilter() {
      // Android runs performFiltering on a worker thread and publishResults on the main thread.
      // The matches are therefore built in a separate list and only swapped into mPalettes when
      // published.
      return new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
          List<Palette> palettes = new ArrayList<>();
          // An empty or null query matches nothing, so filtering with "" empties the visible list.
          if (!TextUtils.isEmpty(constraint)) {
            // Matching ignores case and looks for the query anywhere in the name, then in
            // non-empty notes, adding each palette at most once. For example, "Sea" becomes "sea"
            // and matches a palette named "Deep Sea".
            String query = constraint.toString().toLowerCase();
            for (Palette palette : mPalettesImmutable) {
              String description = palette.getNotes();

              if (palette.getName().toLowerCase().contains(query)) {
                palettes.add(palette);
              } else if (!TextUtils.isEmpty(description) && description.toLowerCase().contains(query)) {
                palettes.add(palette);
              }
            }
          }

          FilterResults results = new FilterResults();
          results.values = palettes;
          results.count = palettes.size();
          return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
          List<Palette> palettes = (List<Palette>) results.values;
          mPalettes.clear();
          mPalettes.addAll(palettes);
          notifyDataSetChanged();
        }
      };
    }

    /**
     * Does not notify the view; onResume refills both lists, and sort then redraws.
     */
    public void clearAll() {
      mPalettes.clear();
      mPalettesImmutable.clear();
    }
  }

  /**
   * Its view is inflated with the RecyclerView as parent, so the layout params are
   * RecyclerView.LayoutParams and the 5 dp margins can be set here. The inner grid scrolls
   * horizontally and starts with two spans, which onBindViewHolder resets for each palette.
   */
  static class PaletteViewHolder extends RecyclerView.ViewHolder {

    private final RecyclerView recyclerView;
    private final TextView txtPaletteDescription, txtPaletteName, txtNoData;

    public PaletteViewHolder(View itemView) {
      super(itemView);
      int px = AppUtils.dpToPx(5);
      ((RecyclerView.LayoutParams) itemView.getLayoutParams()).setMargins(px, px, px, px);
      recyclerView = (RecyclerView) itemView.findViewById(R.id.recyclerView);
      recyclerView.setLayoutManager(new GridLayoutManager(itemView.getContext(), 2, GridLayoutManager.HORIZONTAL, false));
      txtPaletteDescription = (TextView) itemView.findViewById(R.id.txtPaletteDescription);
      txtPaletteName = (TextView) itemView.findViewById(R.id.txtPaletteName);
      txtNoData = (TextView) itemView.findViewById(R.id.txtNoData);
    }
  }

  /**
   * Rebuilt empty in each onViewCreated and filled in onResume.
   */
  private PaletteAdapter mAdapter;
  private OnPaletteClickListener mListener;

  public static PaletteViewerFragment newInstance() {
    return new PaletteViewerFragment();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Paired with the unregister call in onDestroyView, so events arrive only while the list view
    // exists.
    EventBus.getDefault().register(this);
    mAdapter = new PaletteAdapter(getActivity(), new ArrayList<>());
    getRecyclerView().setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
    getRecyclerView().setAdapter(mAdapter);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Both lists are cleared before the cache is read into each one, so repeated resumes do not
    // duplicate palettes.
    mAdapter.clearAll();
    mAdapter.mPalettesImmutable.addAll(AppDatabase.getInstance().getCache().getPalettes());
    mAdapter.mPalettes.addAll(AppDatabase.getInstance().getCache().getPalettes());
    // This also redraws the list, since sort ends with notifyDataSetChanged.
    mAdapter.sort(R.id.action_sort_last_used);
    // With no palettes, nothing_found_message is shown in place of the list.
    if (mAdapter.getItemCount() == 0) {
      showLoadingView(true, false, true, getString(R.string.nothing_found_message));
    } else {
      showLoadingView(false, false, true, null);
    }
  }

  @Override
  public void onAttach(Context activity) {
    super.onAttach(activity);
    // The host activity is tried first. If it does not implement the listener, the target fragment
    // is used, and when neither does, a ClassCastException ends the attach.
    try {
      mListener = (OnPaletteClickListener) activity;
    } catch (ClassCastException e) {
      mListener = (OnPaletteClickListener) getTargetFragment();
      if (mListener == null) {
        throw new ClassCastException(activity.toString() + " must implement OnPaletteRequestListener");
      }
    }
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    EventBus.getDefault().unregister(this);
  }

  @Override
  public void onDetach() {
    super.onDetach();
    mListener = null;
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);

    inflater.inflate(R.menu.add, menu);
    inflater.inflate(R.menu.search, menu);
    inflater.inflate(R.menu.sort, menu);

    onCreateSearchMenuItem(menu);
  }

  /**
   * Opening search shows an empty list, because the search click filters with "". Typing filters
   * by the trimmed text, clearing the text keeps the last results, and closing search puts the
   * full list back.
   */
  private void onCreateSearchMenuItem(Menu menu) {
    SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
    searchView.setQueryHint(getString(R.string.search_palettes));
    searchView.setSubmitButtonEnabled(false);
    searchView.setOnSearchClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        mAdapter.getFilter().filter("");
      }
    });
    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
      @Override
      public boolean onQueryTextSubmit(String query) {
        // Submitting is consumed and does nothing, since results already follow the typed text.
        return true;
      }

      @Override
      public boolean onQueryTextChange(String newText) {
        if (newText.length() > 0) {
          mAdapter.getFilter().filter(newText.trim());
        }
        return false;
      }
    });
    searchView.setOnCloseListener(new SearchView.OnCloseListener() {
      @Override
      public boolean onClose() {
        mAdapter.mPalettes.clear();
        mAdapter.mPalettes.addAll(mAdapter.mPalettesImmutable);
        mAdapter.notifyDataSetChanged();
        return false;
      }
    });
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.action_add:
        onAddPaletteClicked();
        break;
      case R.id.action_sort_last_used:
      case R.id.action_sort_alphabet:
        mAdapter.sort(item.getItemId());
        break;
    }
    return super.onOptionsItemSelected(item);
  }

  private void onAddPaletteClicked() {
    // The new palette gets the generated name and empty notes and is saved through DBFlow's async
    // model. The listener fires when the save completes, and the palette is then opened as if it
    // had been clicked.
    final Palette palette = new Palette(getString(R.string.com_welnemex_generated_palette_name), "");
    palette.async().withListener(new AsyncModel.OnModelChangedListener<BaseModel>() {
      @Override
      public void onModelChanged(BaseModel model) {
        // Detached before the save finished: the palette is kept, and nothing opens.
        if (mListener != null) {
          mListener.onPaletteClick(palette);
        }
      }
    }).save();
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEvent(PaletteChangedEvent event) {
    // Deleted palettes leave both lists. New palettes are appended at the end, outside the
    // current sort order.
    if (event.getChangedPalette().isDeleted()) {
      mAdapter.mPalettes.remove(event.getChangedPalette());
      mAdapter.mPalettesImmutable.remove(event.getChangedPalette());
    } else if (!mAdapter.mPalettesImmutable.contains(event.getChangedPalette())) {
      mAdapter.add(event.getChangedPalette());
    }
    mAdapter.notifyDataSetChanged();
    if (mAdapter.getItemCount() == 0) {
      showLoadingView(true, false, true, getString(R.string.nothing_found_message));
    } else {
      showLoadingView(false, false, true, null);
    }
  }

  /**
   * Extends the detail listener so the same object can be handed to PaletteItemsAdapter for item
   * clicks.
   */
  public interface OnPaletteClickListener extends OnPaletteDetailClickListener {
    void onPaletteClick(Palette palette);
  }
}
