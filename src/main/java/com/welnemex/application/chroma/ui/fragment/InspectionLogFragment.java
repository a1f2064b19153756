/*
 * Shows the cached inspection log as a vertical list. Each row paints the sample and reference
 * colors with their scan dates, the dE2000 value and the inspection date, and a tap on a row opens
 * a color options sheet. onAttach builds the adapter around the database cache's inspection list
 * and registers it on the default EventBus so deleted inspections drop out of that list. onDetach
 * unregisters it and invalidates the cache's inspections. The options menu either shares the list,
 * handing it to InspectionExportController with a ShareHandler for the result, or deletes every
 * inspection after a confirmation dialog.
 */
package com.welnemex.application.chroma.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.welnemex.application.chroma.R;
import com.welnemex.application.chroma.controllers.InspectionExportController;
import com.welnemex.application.chroma.datamodel.events.InspectionChangedEvent;
import com.welnemex.application.chroma.datamodel.v2.AppDatabase;
import com.welnemex.application.chroma.datamodel.v2.Inspection;
import com.welnemex.application.chroma.ui.ColorOptionsBottomSheetDialog;
import com.welnemex.application.chroma.ui.CustomFLoatingActionMenu;
import com.welnemex.application.chroma.util.AppUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class InspectionLogFragment extends RecyclerViewFragment {

  /**
   * Binds rows straight from the list passed to the constructor, which is kept without copying, so
   * removals made here or through onEvent change that same list.
   */
  public static class InspectionLogAdapter extends RecyclerView.Adapter<ViewHolder> {

    private List<Inspection> mInspections;

    public InspectionLogAdapter(List<Inspection> inspections) {
      mInspections = inspections;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      final View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_inspection, parent, false);
      return new ViewHolder(root);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
      final Inspection inspection = mInspections.get(position);
      holder.bind(inspection);
    }

    @Override
    public void onViewAttachedToWindow(ViewHolder holder) {
      super.onViewAttachedToWindow(holder);
      // The listener is set on attach and cleared on detach. At click time it reads the Inspection
      // that bind stored as the row's tag, so a recycled row opens the inspection it currently
      // shows.
      holder.itemView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          ColorOptionsBottomSheetDialog.show(v.getContext(), (Inspection) v.getTag());
        }
      });
    }

    @Override
    public void onViewDetachedFromWindow(ViewHolder holder) {
      super.onViewDetachedFromWindow(holder);
      holder.itemView.setOnClickListener(null);
    }

    @Override
    public int getItemCount() {
      return mInspections.size();
    }

    /**
     * Runs on the main thread because the list backs the RecyclerView. Only deletions are handled:
     * the inspection is removed from the list by equals and the whole list is redrawn, while other
     * changes are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(InspectionChangedEvent evt) {
      if (evt.getInspection().isDeleted()) {
        mInspections.remove(evt.getInspection());
        notifyDataSetChanged();
      }
    }
  }

  private static class ViewHolder extends RecyclerView.ViewHolder {

    private final TextView txtSampleScanDate, txtStandardScanDate, txtDeltaE, txtInspectionDate;
    private final View standardContainer, sampleContainer;

    public ViewHolder(View itemView) {
      super(itemView);
      txtStandardScanDate = (TextView) itemView.findViewById(R.id.txtStandardScanDate);
      txtSampleScanDate = (TextView) itemView.findViewById(R.id.txtSampleScanDate);
      txtDeltaE = (TextView) itemView.findViewById(R.id.txtDeltaE);
      txtInspectionDate = (TextView) itemView.findViewById(R.id.txtInspectionDate);
      standardContainer = itemView.findViewById(R.id.standardColorsContainer);
      sampleContainer = itemView.findViewById(R.id.sampleColorsContainer);
    }

    /**
     * Every date uses the default locale's short date format. The text over each swatch takes
     * AppUtils.getContrastingColor of that swatch's color.
     */
    public void bind(Inspection inspection) {
      // Stored here so the click listener set in onViewAttachedToWindow can recover this
      // inspection.
      itemView.setTag(inspection);
      int color = inspection.getSample().toColor();
      int contrastingColor = AppUtils.getContrastingColor(color);
      txtSampleScanDate.setText(DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()).format(inspection.getSample().getLocallyCreatedAt()));
      txtSampleScanDate.setTextColor(contrastingColor);
      sampleContainer.setBackgroundColor(color);

      color = inspection.getReference().toColor();
      contrastingColor = AppUtils.getContrastingColor(color);
      // The reference date is written only when present. Otherwise the recycled row's date is
      // cleared.
      if (inspection.getReference().getLocallyCreatedAt() != null) {
        txtStandardScanDate.setText(DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()).format(inspection.getReference().getLocallyCreatedAt()));
      } else {
        txtStandardScanDate.setText("");
      }
      txtStandardScanDate.setTextColor(contrastingColor);
      standardContainer.setBackgroundColor(color);
      // Two decimals in the default locale: a dE2000 of 1.2345 shows as 1.23, or as 1,23 where the
      // comma is the decimal separator.
      txtDeltaE.setText(String.format(Locale.getDefault(), "%.2f", inspection.getdE2000()));

      if (inspection.getLocallyCreatedAt() != null) {
        txtInspectionDate.setText(DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()).format(inspection.getLocallyCreatedAt()));
      } else {
        txtInspectionDate.setText("");
      }
    }
  }

  /**
   * Created in onAttach and set to null in onDetach; the menu actions read its list directly.
   */
  private InspectionLogAdapter mAdapter;

  @Override
  public void onAttach(Activity context) {
    super.onAttach(context);
    List<Inspection> inspections = AppDatabase.getInstance().getCache().getInspections();
    mAdapter = new InspectionLogAdapter(inspections);
    // The adapter, not the fragment, subscribes, so its onEvent keeps the list in step with
    // deletions.
    EventBus.getDefault().register(mAdapter);
    ((CustomFLoatingActionMenu) context.findViewById(R.id.fab_menu)).beGone(true);
  }

  @Override
  public void onDetach() {
    super.onDetach();
    EventBus.getDefault().unregister(mAdapter);
    mAdapter = null;
    // Runs after the adapter is unregistered, so no further events reach its list once the cache's
    // inspections are invalidated.
    AppDatabase.getInstance().getCache().invalidateInspections();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    setHasOptionsMenu(true);
    return super.onCreateView(inflater, container, savedInstanceState);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    getRecyclerView().setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
    getRecyclerView().setAdapter(mAdapter);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    inflater.inflate(R.menu.inspections, menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handled items still fall through, so the method returns whatever the base class returns.
    switch (item.getItemId()) {
      case R.id.action_share:
        onShareClicked();
        break;
      case R.id.action_delete_all:
        onDeleteClicked();
        break;
    }
    return super.onOptionsItemSelected(item);
  }

  private void onDeleteClicked() {
    // Nothing is deleted until the user confirms with the yes button.
    new MaterialDialog.Builder(getContext())
      .content(R.string.delete_all_inspections_confirmation_dialog_content)
      .positiveText(android.R.string.yes)
      .negativeText(android.R.string.no)
      .onPositive(new MaterialDialog.SingleButtonCallback() {
        @Override
        public void onClick(MaterialDialog dialog, DialogAction which) {
          List<Inspection> inspections = mAdapter.mInspections;
          // delete() drops the inspection from this list, which is the cache's own.
          while (inspections.size() != 0) {
            inspections.get(0).delete();
            // Each pass reports a removal at position 0, because the inspection just deleted was
            // the first item in the list.
            mAdapter.notifyItemRemoved(0);
          }
        }
      })
      .show();
  }

  private void onShareClicked() {
    // The export works on the adapter's live list and reports back through a ShareHandler built on
    // the application context rather than on the activity.
    new InspectionExportController(getActivity(), mAdapter.mInspections, new ShareHandler(getContext().getApplicationContext())).startExport();
  }

  /**
   * Acts on msg.what. ACTION_ERROR carries a String shown as a long toast, ACTION_EXPORT_SUCCESS
   * carries the File to share, and any other code is ignored. The context is held weakly, and a
   * message that arrives after it has been cleared is dropped.
   */
  private static class ShareHandler extends Handler {

    private final WeakReference<Context> appContext;

    ShareHandler(Context appContext) {
      this.appContext = new WeakReference<>(appContext);
    }

    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);

      if (appContext.get() != null) {
        switch (msg.what) {
          case InspectionExportController.ACTION_ERROR:
            Toast.makeText(appContext.get(), ((String) msg.obj), Toast.LENGTH_LONG).show();
            break;
          case InspectionExportController.ACTION_EXPORT_SUCCESS:
            File file = (File) msg.obj;
            // Offers the file as text/csv through a chooser titled with the share_via string, with
            // a file Uri as EXTRA_STREAM.
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/csv");
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            intent = Intent.createChooser(intent, appContext.get().getString(R.string.share_via));
            // Needed because the chooser is started from a non-activity context, which Android
            // requires to launch into a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            appContext.get().startActivity(intent);
            break;
        }
      }
    }
  }
}
