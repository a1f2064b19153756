/*
 * Drives the Bluetooth setup of a colour sensor through two listener interfaces. onCreate hands
 * this activity to the service's multi-connect search. MultiConnectHandler then reports discovery,
 * the button-press wait and the confirmed connection. Once a peripheral is confirmed, it is
 * registered with the service and ChromaPeripheral.init reports back through the ready or
 * missing-data callbacks. Each callback updates one status line and its progress bar through
 * showStatus.
 */
package com.welnemex.application.chroma.activity;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welnemex.application.chroma.ChromaApplication;
import com.welnemex.application.chroma.R;
import com.welnemex.application.chroma.controllers.AnalyticsManager;
import com.welnemex.chroma.BluetoothColorService;
import com.welnemex.chroma.ChromaPeripheral;
import com.welnemex.chroma.MultiConnectHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the colour sensor, waits for its button press, then downloads its device record. Only a
 * ready device sets RESULT_OK and closes the screen; every failure stays shown, and a sensor whose
 * setup failed is disconnected, so that the next scan opens this screen again. Each event is also
 * handed to AnalyticsManager.BluetoothCustomEvent.
 */
public class ConnectionActivity extends AppCompatActivity implements MultiConnectHandler.EventListener, ChromaPeripheral.EventListener {

    /**
     * Created in onCreate before the search starts, because every callback logs to it first.
     */
    private AnalyticsManager.BluetoothCustomEvent mAnalytics;
    private MultiConnectHandler mMultiConnect;
    /**
     * Every device reported by discovery, in arrival order and without removing duplicates; it is
     * read only when a confirmation fails, to log which devices were seen.
     */
    private final List<BluetoothDevice> mDevices = new ArrayList<>();
    private TextView mStatus;
    private ProgressBar mProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connection);
        mStatus = (TextView) findViewById(R.id.txtStatus);
        mProgress = (ProgressBar) findViewById(R.id.progress);
        mAnalytics = new AnalyticsManager.BluetoothCustomEvent(this);

        // The service is null until it has bound, and then there is nothing to scan with.
        BluetoothColorService service = ((ChromaApplication) getApplication()).getBlueColorService();
        if (service == null) {
            showStatus(getString(R.string.bluetooth_scan_failed), false);
        } else {
            showStatus(getString(R.string.searching_for_device), true);
            // The handler is kept so that onDestroy can cancel a search that has not yet been
            // confirmed.
            mMultiConnect = service.startMultiConnect(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops a search that is still running; a confirmed connection has already ended it.
        if (mMultiConnect != null) {
            mMultiConnect.cancel();
        }
    }

    private void showStatus(String text, boolean busy) {
        mStatus.setText(text);
        // The progress bar shows while more events are expected and is removed for a final
        // message.
        mProgress.setVisibility(busy ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onBluetoothScanFailed(int errorCode) {
        mAnalytics.onBluetoothScanFailed(errorCode);
        showStatus(getString(R.string.bluetooth_scan_failed), false);
    }

    @Override
    public void onDeviceDiscovered(BluetoothDevice device, int count) {
        mAnalytics.onDeviceDiscovered(device, count);
        mDevices.add(device);
        // The count comes from the handler, not from mDevices.size(), and fills the formatted
        // status text.
        showStatus(getString(R.string.device_found_formatted, count), true);
    }

    @Override
    public void onDiscoveryComplete(int count) {
        mAnalytics.onDiscoveryComplete(count);
        // Only an empty result changes the status; when devices were found, the button-press or
        // confirmation callback updates it next.
        if (count == 0) {
            showStatus(getString(R.string.no_device_found), false);
        }
    }

    @Override
    public void onAwaitingButtonPress(BluetoothDevice device) {
        mAnalytics.onAwaitingButtonPress(device);
        showStatus(getString(R.string.press_device_button), true);
    }

    @Override
    public void onPeripheralFailedServiceDiscovery(BluetoothDevice device) {
        mAnalytics.onPeripheralFailedServiceDiscovery(device);
        // Unlike the other failures, this one leaves the progress bar visible and disconnects
        // nothing.
        showStatus(getString(R.string.device_service_discovery_failed), true);
    }

    @Override
    public void onConnectionConfirm(ChromaPeripheral peripheral) {
        mAnalytics.onConnectionConfirm(peripheral);
        // Cleared before anything else, since confirmation ends the search; onDestroy then finds
        // nothing to cancel.
        mMultiConnect = null;
        if (peripheral == null) {
            mAnalytics.onConnectionConfirmFailed(mDevices);
            showStatus(getString(R.string.connection_confirm_failed), false);
        } else {
            ((ChromaApplication) getApplication()).getBlueColorService().setPeripheral(peripheral, true);
            // init reports its outcome through this activity's ChromaPeripheral.EventListener
            // methods: onPeripheralReady, or one of the four missing-data callbacks below.
            peripheral.init(this);
        }
    }

    @Override
    public void onPeripheralReady(ChromaPeripheral device) {
        mAnalytics.onPeripheralReady(device);
        showStatus(getString(R.string.device_ready), false);
        // The only place that sets RESULT_OK, so callers can treat any other result as no usable
        // sensor.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onCalibrationMissing(ChromaPeripheral device) {
        mAnalytics.onCalibrationMissing(device);
        ((ChromaApplication) getApplication()).getBlueColorService().disconnect();
        showStatus(getString(R.string.calibration_missing_message), false);
    }

    @Override
    public void onBatchMissing(ChromaPeripheral device) {
        mAnalytics.onBatchMissing(device);
        ((ChromaApplication) getApplication()).getBlueColorService().disconnect();
        showStatus(getString(R.string.batch_missing_message), false);
    }

    @Override
    public void onInvalidApiKey() {
        mAnalytics.onInvalidApiKey();
        ((ChromaApplication) getApplication()).getBlueColorService().disconnect();
        showStatus(getString(R.string.invalid_api_key_message), false);
    }

    @Override
    public void onInternetConnectionMissing(ChromaPeripheral device) {
        mAnalytics.onInternetConnectionMissing(device);
        ((ChromaApplication) getApplication()).getBlueColorService().disconnect();
        showStatus(getString(R.string.no_internet_message), false);
    }
}
