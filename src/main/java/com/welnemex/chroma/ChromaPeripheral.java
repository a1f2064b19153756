/*
 * Models one colour-sensing peripheral, identified by its Bluetooth address, and turns its raw XYZ
 * readings into white-point-corrected colour. The constructor registers the object on the default
 * EventBus, and its handlers match events by address to record serial, firmware and battery
 * voltage; it unregisters when the device disconnects. requestCalibration and requestColorScan
 * read the same characteristic and differ only in the white-point state they leave. A null ratio
 * makes the next ScanEvent a calibration against the factory white point, and a set ratio makes it
 * a colour capture. Readings are ignored until init's ChromaSetup has supplied the module info.
 */
package com.welnemex.chroma;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.welnemex.chroma.events.OnCalibrationEventListener;
import com.welnemex.chroma.events.OnColorCaptureEventListener;
import com.welnemex.color.ColorSense;
import com.welnemex.color.model.ChromaModuleInfo;
import com.welnemex.therma.controllers.BluetoothLeService;
import com.welnemex.therma.events.bluetooth.BatteryChargingIndicatorReadEvent;
import com.welnemex.therma.events.bluetooth.BatteryVoltageReadEvent;
import com.welnemex.therma.events.bluetooth.ConnectionStateChangedEvent;
import com.welnemex.therma.events.bluetooth.ScanEvent;
import com.welnemex.therma.events.bluetooth.SerialReadEvent;
import com.welnemex.therma.events.web.FirmwareReadEvent;

import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ChromaPeripheral {
	private final BluetoothDevice bluetoothDevice;

	// initialized data
	private ChromaModuleInfo mInfo;
	private FirmwareReadEvent mFirmwareEvent;
	private BatteryChargingIndicatorReadEvent mChargingStatusEvent;
	private String mSerial;
	/**
	 * 0.0 until a BatteryVoltageReadEvent for this address arrives.
	 */
	private double mBattery;

	// transient state variables
	private double[] whitePointRatio;
	private OnCalibrationEventListener mOnCalibrationEventListener;
	private OnColorCaptureEventListener mOnColorCaptureEventListener;

	void setChromaModuleInfo(final ChromaModuleInfo info) {
		mInfo = info;
	}

	public ChromaPeripheral(final BluetoothDevice bluetoothDevice) {
		this.bluetoothDevice = bluetoothDevice;

		// default serial: the address octets in reverse order
		final String[] split = bluetoothDevice.getAddress().split(":");
		StringBuilder sb = new StringBuilder();
		// Example: address AA:BB:CC:DD:EE:FF yields serial FFEEDDCCBBAA, which stays the Datastore
		// lookup key unless a SerialReadEvent replaces it.
		for (int i = split.length - 1; i >= 0; i--) {
			sb.append(split[i]);
		}
		mSerial = sb.toString();

		// Registration lasts until a disconnect event for this address, and nothing in this class
		// registers it again.
		EventBus.getDefault().register(this);
	}

	public void requestCalibration(final BluetoothLeService service, final OnCalibrationEventListener calibrationListener) {
		// A null ratio turns the next matching ScanEvent into a calibration rather than a capture.
		whitePointRatio = null;
		mOnCalibrationEventListener = calibrationListener;
		// The reading comes back as a ScanEvent, handled in onEvent(ScanEvent).
		service.readCharacteristic(bluetoothDevice, "1a0ad4bf-7bdc-49a3-81d0-ca96ab705ed2");
	}

	void requestColorScan(final BluetoothLeService service, final OnColorCaptureEventListener colorListener) {
		// With no calibration the ratio is 1 on each channel: the reading goes uncorrected.
		if (whitePointRatio == null) {
			whitePointRatio = new double[]{1, 1, 1};
		}
		// Unlike the calibration listener, this one is not cleared after use, so it receives every
		// later capture.
		mOnColorCaptureEventListener = colorListener;
		service.readCharacteristic(bluetoothDevice, "1a0ad4bf-7bdc-49a3-81d0-ca96ab705ed2");
	}

	public BluetoothDevice getBluetoothDevice() {
		return Objects.requireNonNull(bluetoothDevice);
	}

	public String getSerialNumber() { return Objects.requireNonNull(mSerial); }

	public double getVoltage() { return mBattery; }

	public String getFirmwareText(final Context context) {
		// The placeholder is returned until a FirmwareReadEvent for this address arrives.
		return mFirmwareEvent == null ? "XX.XX" : mFirmwareEvent.getFirmwareText(context);
	}

	public AsyncTask init(final EventListener listener) {
		final ChromaSetup setup = new ChromaSetup(this, listener);
		// ChromaSetup runs its lookup and downloads off the main thread and calls the listener on
		// the main thread.
		setup.execute();
		return setup;
	}

	/**
	 * Only this device's readings, once setup has set its module info; delivered on the main
	 * thread, while the other handlers run on the posting thread.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(final ScanEvent event) {
		Log.d("Blue-Color", "Got ScanEvent");
		// Events for other devices, and any reading before setup sets mInfo, are dropped; a
		// pending calibration listener is not called in that case.
		if (!event.getBluetoothDevice().getAddress().equals(bluetoothDevice.getAddress()) || mInfo == null) {
			return;
		}
		if (whitePointRatio == null) {
			// first time - whitepoint not established yet
			final double[] measured = {
				event.getX(),
				event.getY(),
				event.getZ()
			};
			final double[] factoryWhite = mInfo.getFactoryWhitePoint().toArray();

			final double[] ratio = new double[3];
			for (int i = 0; i < measured.length; i++) {
				// Each channel's ratio is factory white / measured and must lie in [0.1, 2.0].
				// Example: factory 95, measured 100 gives 0.95 and is kept; measured 40 gives
				// 2.375 and fails. Measured 0 gives infinity and fails. The first failing channel
				// ends the calibration with a false result.
				ratio[i] = factoryWhite[i] / measured[i];
				if (ratio[i] < 0.1 || ratio[i] > 2.0) {
					whitePointRatio = null;
					if (mOnCalibrationEventListener != null) {
						mOnCalibrationEventListener.onCalibration(this, false, null);
						mOnCalibrationEventListener = null;
					}
					return;
				}
			}
			whitePointRatio = ratio;
			if (mOnCalibrationEventListener != null) {
				mOnCalibrationEventListener.onCalibration(this, true, whitePointRatio);
				mOnCalibrationEventListener = null;
			}
			return;
		}

		// Each channel is reading × ratio − integer part of the factory black point, floored at 0.
		// Example: X 200, ratio 0.95, red black point 10 gives 190 − 10 = 180.
		final double red = Math.max((event.getX() * whitePointRatio[0]) - mInfo.getFactoryBlackPoint().getRedSense().intValue(), 0.0);
		final double green = Math.max((event.getY() * whitePointRatio[1]) - mInfo.getFactoryBlackPoint().getGreenSense().intValue(), 0.0);
		final double blue = Math.max((event.getZ() * whitePointRatio[2]) - mInfo.getFactoryBlackPoint().getBlueSense().intValue(), 0.0);
		final ColorSense calculated = new ColorSense(0, red, green, blue, "Raw Sense with Whitepoint");

		// Without a listener the colour is computed and then discarded.
		if (mOnColorCaptureEventListener != null) { mOnColorCaptureEventListener.onColorCapture(this, mInfo, calculated); }
	}

	@SuppressWarnings("unused")
	@Subscribe
	public void onEvent(final ConnectionStateChangedEvent event) {
		if (event.getBluetoothDevice().getAddress().equals(bluetoothDevice.getAddress())) {
			if (event.getConnectionState() == BluetoothGatt.STATE_DISCONNECTED) {
				// After this no further events reach the object.
				EventBus.getDefault().unregister(this);
			}
		}

	}

	@Subscribe
	public void onEvent(final BatteryVoltageReadEvent event) {
		if (event.getDevice().getAddress().equals(bluetoothDevice.getAddress())) {
			mBattery = event.getVoltage();
		}
	}

	@Subscribe
	public void onEvent(final SerialReadEvent event) {
		if (event.getBluetoothDevice().getAddress().equals(bluetoothDevice.getAddress())) {
			mSerial = event.getSerial();
		}
	}

	@Subscribe
	public void onEvent(final FirmwareReadEvent event) {
		if (event.getBluetoothDevice().getAddress().equals(bluetoothDevice.getAddress())) {
			mFirmwareEvent = event;
		}
	}

	@Subscribe
	public void onEvent(final BatteryChargingIndicatorReadEvent event) {
		// Not filtered by address: this keeps the latest event from any device.
		mChargingStatusEvent = event;
	}

	/**
	 * ChromaSetup calls exactly one of these on the main thread per run.
	 */
	public interface EventListener {
		void onInvalidApiKey();
		void onPeripheralReady(final ChromaPeripheral device);
		void onCalibrationMissing(final ChromaPeripheral device);
		void onBatchMissing(final ChromaPeripheral device);
		void onInternetConnectionMissing(final ChromaPeripheral device);
	}
}
