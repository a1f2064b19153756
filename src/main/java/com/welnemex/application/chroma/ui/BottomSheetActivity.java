/*
 * Host-activity contract: show a fragment as a bottom sheet, reset state, expose the support
 * fragment manager.
 */
package com.welnemex.application.chroma.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

public interface BottomSheetActivity {
    void resetState();

    void showFragmentAsBottomSheet(Fragment fragment);

    FragmentManager getSupportFragmentManager();
}
