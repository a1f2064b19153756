/*
 * Fronts one colour peripheral for bound clients. On create it binds to BluetoothLeService and
 * initialises Datastore, but the LE service reference arrives later through the connection
 * callback, so anything using mService before then sees null. Clients bind with an API key extra,
 * which onBind stores as the session key, and reach the service through LocalBinder. setPeripheral
 * records the chosen peripheral and its address, and can start a keep-alive loop on a main-looper
 * handler that refreshes the device every 90 seconds. requestColor, requestCalibration and
 * disconnect act only while isPeripheralConnected is true, and return false otherwise.
 */
package com.welnemex.chroma;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.welnemex.chroma.events.OnCalibrationEventListener;
import com.welnemex.chroma.events.OnColorCaptureEventListener;
import com.welnemex.color.model.ChromaMinerService;
import com.welnemex.therma.controllers.BluetoothLeService;

import java.util.concurrent.TimeUnit;

public class BluetoothColorService extends Service {
	// keep-alive loop: refreshes the device and re-posts itself after msg.arg1 milliseconds
	private static Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(final Message msg) {
			super.handleMessage(msg);

			final Bundle extras = msg.getData();
			final BluetoothDevice bluetoothDevice = extras.getParcelable(BluetoothDevice.EXTRA_DEVICE);
			if (bluetoothDevice == null) {
				Log.e("Blue-Color", "ignoring keep alive. no bluetooth device");
				return;
			}
			// msg.obj is the BluetoothLeService held when setPeripheral built the first message,
			// and each re-post carries the same object along.
			final BluetoothLeService leService = (BluetoothLeService) msg.obj;
			// A disconnected device only logs a warning: the refresh is still issued and the loop
			// keeps running.
			if (!leService.isDeviceConnected(bluetoothDevice)) {
				Log.w("Blue-Color", "device not connected");
			}
			leService.refreshDevice(bluetoothDevice);

			// The handled message is recycled after handleMessage returns, so a copy is posted;
			// Message.obtain(msg) keeps what, arg1, obj and the data bundle. The loop therefore
			// runs with the same device and interval until removeMessages(MSG_KEEPALIVE) is called
			// in disconnect, onDestroy or a later persisting setPeripheral.
			sendMessageDelayed(Message.obtain(msg), msg.arg1);
		}
	};
	private static final int MSG_KEEPALIVE = 1;

	/**
	 * Null until onServiceConnected runs; onServiceDisconnected leaves it set.
	 */
	private BluetoothLeService mService;
	/**
	 * Kept even while the device is disconnected; getConnectedPeripheral hides it then.
	 */
	private ChromaPeripheral mPeripheral;
	private final IBinder mBinder = new LocalBinder();
	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder service) {
			mService = ((BluetoothLeService.LocalBinder) service).getService();

		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {}
	};

	@Override
	public void onCreate() {
		super.onCreate();

		final Intent bound = new Intent(this, BluetoothLeService.class);
		// Binding completes asynchronously, so mService is not available when onCreate returns.
		bindService(bound, mServiceConnection, BIND_AUTO_CREATE);

		// Must run before any Datastore use, including ChromaSetup and setPeripheral, since every
		// Datastore method reads the preferences set here.
		Datastore.init(this);
	}

	@Override
	public IBinder onBind(final Intent intent) {
		// Binding without the key fails here; the key goes into a static field that ChromaSetup
		// later sends with its download request.
		if (!intent.hasExtra("com.welnemex.intent.extras.api_key")) {
			throw new RuntimeException("Service must be bound with the EXTRA_API_KEY in the calling intent");
		}
		ChromaMinerService.Session.API_KEY = intent.getStringExtra("com.welnemex.intent.extras.api_key");
		return mBinder;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// The loop is stopped before unbinding so it no longer refreshes through the LE service
		// this service is releasing.
		mHandler.removeMessages(MSG_KEEPALIVE);
		unbindService(mServiceConnection);
	}

	/**
	 * ChromaPeripheral methods
	 */

	public ChromaPeripheral getConnectedPeripheral() {
		return isPeripheralConnected() ? mPeripheral : null;
	}

	public boolean isPeripheralConnected() {
		// False while the LE service is not yet bound or no peripheral has been set.
		return mService != null && mPeripheral != null ? mService.isDeviceConnected(mPeripheral.getBluetoothDevice()) : false;
	}

	public MultiConnectHandler startMultiConnect(final MultiConnectHandler.EventListener listener) {
		// mService is passed as it stands, so it is null if the binding has not completed yet.
		return new MultiConnectHandler(mService, listener).start();
	}

	public boolean requestColor(final OnColorCaptureEventListener callback) {
		if (!isPeripheralConnected()) {
			return false;
		}
		mPeripheral.requestColorScan(mService, callback);
		return true;
	}

	public boolean requestCalibration(final OnCalibrationEventListener callback) {
		if (!isPeripheralConnected()) {
			return false;
		}
		mPeripheral.requestCalibration(mService, callback);
		return true;
	}

	public boolean disconnect() {
		if (!isPeripheralConnected()) {
			return false;
		}
		// The loop is stopped first so it does not refresh the device again after the disconnect
		// request.
		mHandler.removeMessages(MSG_KEEPALIVE);
		mService.disconnectDevice(mPeripheral.getBluetoothDevice());
		return true;
	}

	public void setPeripheral(final ChromaPeripheral device, boolean persist) {
		mPeripheral = device;

		if (persist) {
			final Bundle extras = new Bundle();
			extras.putParcelable(BluetoothDevice.EXTRA_DEVICE, device.getBluetoothDevice());
			// what identifies the loop for removeMessages; arg1 is the 90000 ms interval the
			// handler re-posts with; obj is the current LE service.
			final Message msg = Message.obtain(mHandler, MSG_KEEPALIVE, (int) TimeUnit.SECONDS.toMillis(90), -1, mService);
			msg.setData(extras);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
				msg.setAsynchronous(false);
			}
			// one keep-alive loop at a time: the previous peripheral's stops
			mHandler.removeMessages(MSG_KEEPALIVE);
			// The first refresh runs at once on the main looper, and later ones every 90000 ms.
			mHandler.sendMessage(msg);
		}

		// The address is saved whether or not persist is set. device must not be null, since it is
		// dereferenced here and above.
		Datastore.setPairedPeripheralAddress(device.getBluetoothDevice().getAddress());
	}

	/**
	 * Binder interface to class
	 */

	public class LocalBinder extends Binder {

		public BluetoothColorService getService() {
			return BluetoothColorService.this;
		}

		public BluetoothLeService getBluetoothLeService() {
			// Returns null until the LE service binding has completed.
			return mService;
		}

	}
}
