/*
 * Shows the connected color peripheral's serial number, firmware text and battery voltage, and
 * lets the user disconnect. Values are read from the application's BluetoothColorService on each
 * resume and stay unfilled when there is no service or no connected peripheral. The disconnect
 * button also resets the hosting bottom sheet and removes this fragment.
 */
package com.welnemex.application.chroma.ui.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welnemex.application.chroma.ChromaApplication;
import com.welnemex.application.chroma.R;
import com.welnemex.application.chroma.ui.BottomSheetActivity;
import com.welnemex.chroma.BluetoothColorService;
import com.welnemex.chroma.ChromaPeripheral;

import java.util.Locale;

public class DeviceInfoFragment extends Fragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_device_info, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.btnDisconnect).setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The service may be null, so nothing is shown until one is available and a peripheral is
        // connected.
        BluetoothColorService service = ((ChromaApplication)getActivity().getApplication()).getBlueColorService();
        if (service != null) {
            ChromaPeripheral peripheral = service.getConnectedPeripheral();
            if (peripheral != null) {
                ((TextView)getView().findViewById(R.id.txtSerial)).setText(peripheral.getSerialNumber());
                ((TextView)getView().findViewById(R.id.txtFirmwareVersion)).setText(peripheral.getFirmwareText(getContext()));
                updateBattery(peripheral.getVoltage(),(TextView)getView().findViewById(R.id.txtBatt));
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Disconnects first when the service is bound, then resets the bottom sheet if hosted by
            // one, then removes this fragment.
            case R.id.btnDisconnect:
                BluetoothColorService service = ((ChromaApplication)getActivity().getApplication()).getBlueColorService();
                if (service != null) {
                    service.disconnect();
                }
                if (getActivity() instanceof BottomSheetActivity) {
                    ((BottomSheetActivity)getActivity()).resetState();
                }
                getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
                break;
        }
    }

    /**
     * Prints the voltage to two decimals using the default locale, so some locales show a comma.
     * For example, 4.12 shows "4.12 (v)" in green, 3.80 in orange, and 3.60 in red.
     */
    private void updateBattery(final double volts, TextView txtView) {
        txtView.setText(String.format(Locale.getDefault(), "%.2f (v)", volts));

        if (volts >= 4.0) {
            txtView.setTextColor(Color.GREEN);
        } else if (volts >= 3.75 && volts < 4.0) {
            txtView.setTextColor(Color.rgb(200,90,0));
        } else {
            txtView.setTextColor(Color.RED);
        }
    }
}
