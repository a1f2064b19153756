/*
 * Writes a list of inspections to a new CSV file on a dedicated background thread and reports the
 * outcome to a handler the caller supplies. The constructor starts the thread and picks a random
 * UUID-named file in the app's external Downloads directory. startExport posts one message, and
 * its handler runs export and then quits the thread, so each controller exports once. The caller's
 * handler receives ACTION_ERROR with a message string, or ACTION_EXPORT_SUCCESS with the File.
 */
package com.welnemex.application.chroma.controllers;

import android.os.Environment;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentActivity;

import com.welnemex.application.chroma.R;
import com.welnemex.application.chroma.datamodel.v2.Inspection;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.List;
import java.util.UUID;

public class InspectionExportController {
    /**
     * These what codes go to the caller's handler; ACTION_EXPORT stays private because only the
     * worker handler consumes it.
     */
    public static final int ACTION_ERROR = 101;
    private static final int ACTION_EXPORT = 100;
    public static final int ACTION_EXPORT_SUCCESS = 102;

    private final android.os.Handler mUIHandler;
    private final android.os.Handler mHandler;
    private final List<Inspection> mInspections;
    private final FragmentActivity mActivity;
    private final HandlerThread mHandlerThread;
    private File mExportFile;

    public InspectionExportController(FragmentActivity activity, List<Inspection> inspections, android.os.Handler handler) {
        mInspections = inspections;
        mActivity = activity;
        mHandlerThread = new HandlerThread("Inspection Export");
        mHandlerThread.start();
        // Bound to the worker looper, so handleMessage, and with it all file work, runs off the
        // caller's thread.
        mHandler = new Handler(mHandlerThread.getLooper(), this);
        mUIHandler = handler;
        // Each controller gets a fresh random name; the delete below still handles a file that
        // already exists.
        String filename = UUID.randomUUID().toString() + ".csv";
        File downloadDir = mActivity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        mExportFile = new File(downloadDir, filename);
    }

    public void startExport() {
        Message.obtain(mHandler, ACTION_EXPORT).sendToTarget();
    }

    private void export(File file, List<Inspection> inspections) {
        try {
            // An existing file is removed first so createNewFile can succeed; a failed delete or
            // create sends a localised error string and stops.
            if (file.exists()) {
                if (!file.delete()) {
                    Message.obtain(mUIHandler, ACTION_ERROR, mActivity.getString(R.string.failed_inspection_file_deletion)).sendToTarget();
                    return;
                }
            }

            if (!file.createNewFile()) {
                Message.obtain(mUIHandler, ACTION_ERROR, mActivity.getString(R.string.inspection_file_creation_failure)).sendToTarget();
                return;
            }
        } catch (IOException e) {
            Message.obtain(mUIHandler, ACTION_ERROR, mActivity.getString(R.string.inspection_file_creation_failure)).sendToTarget();
            return;
        }

            /* File was created successfully */

        try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file)))) {
            // CSV Header Row
            writer.write("date_time,standard_device_serial,sample_device_serial,standard_d50_2_degree_L,standard_d50_2_degree_A, standard_d50_2_degree_B ,standard_d50_10_degree_L,standard_d50_10_degree_A, standrd_d50_10_degree_B, standard_d65_2_degree_L, standard_d65_2_degree_A, standard_d65_2_degree_b,standard_d65_10_degree_L, standard_d65_10_degree_A, standard_d65_10_degree_b, standard_hex,standard_R,standard_G,standard_B,sample_d50_2_degree_L,sample_d50_2_degree_A,sample_d50_2_degree_B,sample_d50_10_degree_L,sample_d50_10_degree_A,sample_d50_10_degree_B, sample_d65_2_degree_L, sample_d65_2_degree_a, sample_d65_2_degree_b, sample_d65_10_degree_L, sample_d65_10_degree_a, sample_d65_10_degree_b, sample_hex,sample_R,sample_G,sample_B,d50_2_degree_dE_CIE2000\n");
            for (Inspection i : inspections) {
                // Each inspection supplies its own row ended by the given terminator, so its
                // column order must match the header above.
                writer.write(i.toCSV("\r\n"));
            }
        } catch (IOException iex) {
            // Write errors pass the exception message rather than a resource string, and that
            // message can be null.
            Message.obtain(mUIHandler, ACTION_ERROR, iex.getMessage()).sendToTarget();
            return;
        }
        // Sent once the writer is flushed and closed.
        mUIHandler.sendMessageDelayed(Message.obtain(mUIHandler, ACTION_EXPORT_SUCCESS, file), 250);
    }

    private static class Handler extends android.os.Handler {
        private final InspectionExportController mController;

        Handler(Looper looper, InspectionExportController controller) {
            super(looper);
            this.mController = controller;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only ACTION_EXPORT is handled; any other what code is ignored.
            switch (msg.what) {
                case ACTION_EXPORT:
                    mController.export(mController.mExportFile, mController.mInspections);
                    // quitSafely lets messages already due finish and then ends the thread, so a
                    // second startExport after this is never processed.
                    mController.mHandlerThread.quitSafely();
                    break;
            }
        }
    }
}
