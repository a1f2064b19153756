package com.welnemex.stubs.sensor;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the Bluetooth colour sensor (a device is not rebuilt): it puts one sensor in range
 * of Robolectric's Bluetooth, using Robolectric's own shadows, and keeps the sensor's GATT contract
 * (survey B §7.1, §7.2) so that the app's scanning, GATT queue, parsing, calibration and colour
 * maths run. Its scan counts are computed from the device record stubs/data/chroma_device.json: a
 * least-squares fit of the record's colour-set counts on its reference XYZ D50, applied to the
 * surface under the sensor, plus the record's black. Serial (the reversed address), firmware,
 * battery and charging are fixed values taken from that record.
 */
public class ColorSensorStandIn {
	public static final File RECORD = new File("stubs/data/chroma_device.json");
	private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	private final BluetoothDevice device;
	private final BluetoothGattService service = new BluetoothGattService(UUID.fromString("26db67ab-fc40-420a-b080-2ce709bfb7d0"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
	private final BluetoothGattCharacteristic button = add("4229bdb5-8b55-4c6f-9216-d71ab06f246a", BluetoothGattCharacteristic.PROPERTY_INDICATE, null);
	private final BluetoothGattCharacteristic scan;
	private final double[][] countsPerXyz = new double[3][3];
	private final double[] black = new double[3];
	private volatile BluetoothGatt gatt;

	/**
	 * Declares Bluetooth LE, turns the adapter on and puts the sensor in range on the white tile,
	 * advertising the colour service at the given RSSI.
	 */
	public static ColorSensorStandIn install(final Context context, final int rssi) throws IOException {
		return install(context, rssi, null);
	}

	/** As install, at the given address instead of the record's, e.g. a sensor the server has no record of. */
	public static ColorSensorStandIn install(final Context context, final int rssi, final String address) throws IOException {
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		final BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		shadowOf(adapter).setEnabled(true);
		try (Reader reader = new FileReader(RECORD)) {
			final JsonObject record = new Gson().fromJson(reader, JsonObject.class);
			return new ColorSensorStandIn(adapter, record, rssi, address != null ? address : record.get("bluetoothAddress").getAsString());
		}
	}

	private ColorSensorStandIn(final BluetoothAdapter adapter, final JsonObject record, final int rssi, final String address) {
		device = adapter.getRemoteDevice(address);
		final String[] octets = address.split(":");
		final byte[] serial = new byte[octets.length];
		for (int i = 0; i < octets.length; i++) {
			serial[i] = (byte) Integer.parseInt(octets[octets.length - 1 - i], 16);
		}
		final JsonArray firmware = record.getAsJsonArray("firmware");
		add("06bee248-ac7e-439a-aa35-07a6a500750a", BluetoothGattCharacteristic.PROPERTY_READ, serial);
		add("591eddc9-0ebe-4512-af25-b83ce44d24de", BluetoothGattCharacteristic.PROPERTY_READ, new byte[]{firmware.get(0).getAsByte(), firmware.get(1).getAsByte()});
		add("4aecb80d-0f0a-45d4-a2da-4796f114b8d3", BluetoothGattCharacteristic.PROPERTY_READ,
			ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(record.get("batteryAdc").getAsInt()).array());
		add("9e60ce27-9f77-40f8-a916-2c0b5f606a68", BluetoothGattCharacteristic.PROPERTY_READ, new byte[]{0, 0});
		add("3a796671-b41b-4b54-a929-00f880c8833b", BluetoothGattCharacteristic.PROPERTY_WRITE, null);
		scan = add("1a0ad4bf-7bdc-49a3-81d0-ca96ab705ed2", BluetoothGattCharacteristic.PROPERTY_READ, null);
		button.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));

		// counts = A·xyz, A = (Σ s·xᵀ)(Σ x·xᵀ)⁻¹ over the colour set; the items after it are white, black
		final JsonObject calibration = record.getAsJsonObject("calibration");
		final JsonArray items = calibration.getAsJsonArray("dataJson");
		final JsonArray xyz = calibration.getAsJsonObject("calColorSetReferenceDataJson").getAsJsonArray("xyz_d50");
		final double[][] sx = new double[3][3];
		final double[][] xx = new double[3][3];
		for (int n = 0; n < xyz.size(); n++) {
			final double[] s = counts(items.get(n).getAsJsonObject());
			final JsonArray x = xyz.get(n).getAsJsonArray();
			for (int i = 0; i < 3; i++) {
				for (int j = 0; j < 3; j++) {
					sx[i][j] += s[i] * x.get(j).getAsDouble();
					xx[i][j] += x.get(i).getAsDouble() * x.get(j).getAsDouble();
				}
			}
		}
		final double[][] inverse = invert(xx);
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				for (int k = 0; k < 3; k++) {
					countsPerXyz[i][j] += sx[i][k] * inverse[k][j];
				}
			}
		}
		System.arraycopy(counts(items.get(items.size() - 1).getAsJsonObject()), 0, black, 0, 3);
		putOnWhiteTile();

		// advertisement: flags, then the complete list of 128-bit service UUIDs (little-endian)
		final ByteBuffer advert = ByteBuffer.allocate(21).order(ByteOrder.LITTLE_ENDIAN).put(new byte[]{2, 1, 6, 17, 7})
			.putLong(service.getUuid().getLeastSignificantBits()).putLong(service.getUuid().getMostSignificantBits());
		shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
			new ScanResult(device, ScanRecord.parseFromBytes(advert.array()), rssi, SystemClock.elapsedRealtimeNanos()));

		// The GATT shadow answers each read, write, descriptor write and RSSI read with one callback;
		// the connected callback is posted so that it comes after connectGatt returns. Indications
		// start off on each connection.
		shadowOf(device).setGattConnectionInterceptor(connection -> {
			gatt = connection;
			button.getDescriptor(CCCD).setValue(null);
			final ShadowBluetoothGatt shadow = shadowOf(connection);
			shadow.addDiscoverableService(service);
			shadow.allowCharacteristicNotification(button);
			shadow.setRssi(rssi);
			new Handler(Looper.getMainLooper()).post(() -> shadow.notifyConnection(address));
		});
	}

	/** White tile: the D50 white, XYZ (96.422, 100, 82.521). */
	public void putOnWhiteTile() {
		putOn(96.422, 100, 82.521);
	}

	/** An sRGB colour, seen as XYZ D50 (0–100). */
	public void putOnColor(final int color) {
		final double[] rgb = {Color.red(color) / 255.0, Color.green(color) / 255.0, Color.blue(color) / 255.0};
		for (int i = 0; i < 3; i++) {
			rgb[i] = rgb[i] <= 0.04045 ? rgb[i] / 12.92 : Math.pow((rgb[i] + 0.055) / 1.055, 2.4);
		}
		putOn(100 * (0.4360747 * rgb[0] + 0.3850649 * rgb[1] + 0.1430804 * rgb[2]),
			100 * (0.2225045 * rgb[0] + 0.7168786 * rgb[1] + 0.0606169 * rgb[2]),
			100 * (0.0139322 * rgb[0] + 0.0971045 * rgb[1] + 0.7141733 * rgb[2]));
	}

	/**
	 * Presses the button: one notification on the button characteristic, sent only while connected
	 * with its indications enabled. Returns whether it was sent.
	 */
	public boolean pressButton() {
		final BluetoothGatt connection = gatt;
		if (connection == null || !shadowOf(connection).isConnected()
			|| !Arrays.equals(button.getDescriptor(CCCD).getValue(), BluetoothGattDescriptor.ENABLE_INDICATION_VALUE)) {
			return false;
		}
		button.setValue(new byte[]{1});
		shadowOf(connection).getGattCallback().onCharacteristicChanged(connection, button);
		return true;
	}

	private void putOn(final double... xyz) {
		// three big-endian uint16 raw counts
		final ByteBuffer counts = ByteBuffer.allocate(6);
		for (int i = 0; i < 3; i++) {
			double c = black[i];
			for (int j = 0; j < 3; j++) {
				c += countsPerXyz[i][j] * xyz[j];
			}
			counts.putShort((short) Math.max(0, Math.min(65535, Math.round(c))));
		}
		scan.setValue(counts.array());
	}

	private BluetoothGattCharacteristic add(final String uuid, final int property, final byte[] value) {
		final BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(uuid), property, 0);
		characteristic.setValue(value);
		service.addCharacteristic(characteristic);
		return characteristic;
	}

	private static double[] counts(final JsonObject item) {
		return new double[]{item.get("redSense").getAsDouble(), item.get("greenSense").getAsDouble(), item.get("blueSense").getAsDouble()};
	}

	private static double[][] invert(final double[][] m) {
		final double[][] r = new double[3][3];
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				// cofactor of m[j][i], so r is the adjugate
				r[i][j] = m[(j + 1) % 3][(i + 1) % 3] * m[(j + 2) % 3][(i + 2) % 3] - m[(j + 1) % 3][(i + 2) % 3] * m[(j + 2) % 3][(i + 1) % 3];
			}
		}
		final double det = m[0][0] * r[0][0] + m[0][1] * r[1][0] + m[0][2] * r[2][0];
		for (final double[] row : r) {
			for (int j = 0; j < 3; j++) {
				row[j] /= det;
			}
		}
		return r;
	}
}
