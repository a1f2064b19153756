/*
 * Bottom sheet dialog that offers two actions on one inspection: open it in a QuickInspectFragment
 * inside R.id.frame, or delete it. The static show factory builds and shows it, onCreate inflates
 * the layout and wires the clicks, and each action dismisses the dialog after it runs.
 */
package com.welnemex.application.chroma.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.welnemex.application.chroma.R;
import com.welnemex.application.chroma.datamodel.ChromaReading;
import com.welnemex.application.chroma.datamodel.v2.Inspection;
import com.welnemex.application.chroma.ui.fragment.QuickInspectFragment;
import com.welnemex.application.chroma.util.ActivityUtils;

@Deprecated
public class ColorOptionsBottomSheetDialog extends BottomSheetDialog implements View.OnClickListener {

    /**
     * Held as Object, so each handler checks its runtime type before use.
     */
    private final Object mData;
    private final int mLayoutId;
    /**
     * Cast to FragmentActivity for the fragment transition, so the context given to show must be a
     * FragmentActivity.
     */
    private final Context mContext;

    /**
     * Uses the inspection-options layout and returns the dialog already showing.
     */
    public static ColorOptionsBottomSheetDialog show(Context context, Inspection color) {
        ColorOptionsBottomSheetDialog dialog = new ColorOptionsBottomSheetDialog(context, R.layout.bottom_sheet_inspection_options, color);
        dialog.show();
        return dialog;
    }

    private ColorOptionsBottomSheetDialog(Context context, int layoutId, Inspection color) {
        super(context);
        this.mLayoutId = layoutId;
        this.mData = color;
        this.mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(mLayoutId);

        // The null checks let layouts that lack either view still work. The quick-inspect entry is
        // forced visible whatever the layout sets.
        View v = findViewById(R.id.txtQuickInspect);
        if (v != null) {
            v.setVisibility(View.VISIBLE);
            v.setOnClickListener(this);
        }

        v = findViewById(R.id.txtDelete);
        if (v != null) {
            v.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.txtQuickInspect:
                onInspectionClicked();
                break;
            case R.id.txtDelete:
                onDeleteClicked();
                break;
        }
    }

    /**
     * The dialog is dismissed even when the data is not an Inspection.
     */
    private void onDeleteClicked() {
        if (mData instanceof Inspection) {
            ((Inspection) mData).delete();
        }

        dismiss();
    }

    /**
     * If no fragment could be built, no transition happens, but the dialog is still dismissed.
     */
    private void onInspectionClicked() {
        QuickInspectFragment fragment = null;

        if (mData instanceof ChromaReading) {
            fragment = QuickInspectFragment.newInstance((ChromaReading) mData);
        } else if (mData instanceof Inspection) {
            fragment = QuickInspectFragment.newInstance((Inspection) mData);
        }

        if(fragment!=null){
            ActivityUtils.transitionFragmentForward(((FragmentActivity) mContext), fragment, R.id.frame);
        }

        dismiss();
    }
}
