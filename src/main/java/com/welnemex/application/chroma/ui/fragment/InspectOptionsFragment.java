/*
 * Option panel for inspection. Buttons choose the color space and the color-difference formula,
 * stored as view ids in GeneralAppPreferences, and each choice asks the current
 * QuickInspectFragment to refresh its color data. Other buttons forward to the activity's floating
 * action menu for calibrate and for loading from scan history, or open a help page in a browser.
 * onResume restores the selected buttons from the stored ids. The host must be a
 * BottomSheetActivity that contains a fab_menu view.
 */
package com.welnemex.application.chroma.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welnemex.application.chroma.R;
import com.welnemex.application.chroma.datamodel.preference.AppPreferences;
import com.welnemex.application.chroma.datamodel.preference.GeneralAppPreferences;
import com.welnemex.application.chroma.ui.BottomSheetActivity;
import com.welnemex.application.chroma.ui.CustomFLoatingActionMenu;
import com.welnemex.application.chroma.util.ActivityUtils;
import com.welnemex.application.chroma.util.AppUtils;

public class InspectOptionsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_inspect_options, container, false);
    }

    @Override
    public void onViewCreated(View root, Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);
        root.findViewById(R.id.btnCalibrate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CustomFLoatingActionMenu fabMenu = (CustomFLoatingActionMenu) getActivity().findViewById(
                        R.id.fab_menu);
                fabMenu.onCalibrateClick();
            }
        });
        root.findViewById(R.id.btnLoad).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BottomSheetActivity) getActivity()).resetState();
                CustomFLoatingActionMenu fabMenu = (CustomFLoatingActionMenu) getActivity().findViewById(
                        R.id.fab_menu);
                fabMenu.onClick(fabMenu.findViewById(R.id.action_scan_history));
            }
        });
        root.findViewById(R.id.text_inspection).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onScanningModeClick(v);
            }
        });
        root.findViewById(R.id.text_delta_e_help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens an external help page on color difference in the browser.
                AppUtils.openBrowser(getActivity(), "https://articles.example/pulse/color-difference");
            }
        });
        // One listener serves all five color space buttons; it updates selection and preference
        // before refreshing, so the refresh reads the new choice.
        View.OnClickListener colorSpaceBtnListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateButtonBar(v);
                updateColorData();
            }
        };
        root.findViewById(R.id.btnLAB65).setOnClickListener(colorSpaceBtnListener);
        root.findViewById(R.id.btnLAB).setOnClickListener(colorSpaceBtnListener);
        root.findViewById(R.id.btnRGB).setOnClickListener(colorSpaceBtnListener);
        root.findViewById(R.id.btnHSB).setOnClickListener(colorSpaceBtnListener);
        root.findViewById(R.id.btnLCH).setOnClickListener(colorSpaceBtnListener);
        View.OnClickListener colorDifferenceListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateColorDifferenceButtonBar(v);
                updateColorData();
            }
        };
        // Same pattern for the three color-difference formulas.
        root.findViewById(R.id.btnCMC2_1).setOnClickListener(colorDifferenceListener);
        root.findViewById(R.id.btnCie76).setOnClickListener(colorDifferenceListener);
        root.findViewById(R.id.btnCie2000).setOnClickListener(colorDifferenceListener);

    }

    @Override
    public void onResume() {
        super.onResume();
        if (getView() != null) {
            AppPreferences prefs = GeneralAppPreferences.getInstance();
            // Each stored preference is a view id in this layout, and marking it selected restores
            // the last choice each time the fragment resumes.
            getView().findViewById(prefs.getInspectionModeId()).setSelected(true);
            getView().findViewById(prefs.getColorDifferenceId()).setSelected(true);
            getView().findViewById(prefs.getInspectionColorSpaceId()).setSelected(true);
        }
    }

    private void onScanningModeClick(View view) {
        // Acts only when the view is not already selected. The only handled id is text_inspection,
        // which moves to QuickInspectFragment in R.id.frame unless that is already the current
        // fragment.
        if (!view.isSelected()) {
            view.setSelected(true);
            GeneralAppPreferences.getInstance().setInspectionModeId(view.getId());
            Fragment fragment = ActivityUtils.getCurrentFragment(getActivity());
            switch (view.getId()) {
                case R.id.text_inspection:
                    if (!(fragment instanceof QuickInspectFragment)) {
                        ActivityUtils.transitionFragmentForward(getActivity(), QuickInspectFragment.newInstance(), R.id.frame);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Precondition: the activity's current fragment must be a QuickInspectFragment, or the cast
     * throws.
     */
    private void updateColorData() {
        QuickInspectFragment fragment = (QuickInspectFragment) ActivityUtils
                .getCurrentFragment(getActivity());
        fragment.updateColorData();
    }

    /**
     * Reads the stored id before overwriting it, so the old button can be deselected first.
     * Example: with CIE76 stored, tapping CIE2000 deselects btnCie76, selects btnCie2000 and
     * stores its id. The preference is written even when the view is gone.
     */
    private void updateColorDifferenceButtonBar(View selectedView) {
        AppPreferences prefs = GeneralAppPreferences.getInstance();
        if (getView() != null) {
            View viewToDeselect = getView().findViewById(prefs.getColorDifferenceId());
            if (viewToDeselect != null) {
                viewToDeselect.setSelected(false);
            }
            selectedView.setSelected(true);
        }
        prefs.setColorDifferenceId(selectedView.getId());
    }

    /**
     * Same steps as the color-difference bar, applied to the stored color space id.
     */
    private void updateButtonBar(View selectedView) {
        AppPreferences prefs = GeneralAppPreferences.getInstance();
        if (getView() != null) {
            View viewToDeselect = getView().findViewById(prefs.getInspectionColorSpaceId());
            if (viewToDeselect != null) {
                viewToDeselect.setSelected(false);
            }
            selectedView.setSelected(true);
        }
        prefs.setInspectionColorSpaceId(selectedView.getId());
    }
}
