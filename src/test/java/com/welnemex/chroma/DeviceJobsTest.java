package com.welnemex.chroma;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.welnemex.color.ColorConverter;
import com.welnemex.color.VTRGBCReading;
import com.welnemex.color.model.InternalChromaDeviceMessage.ChromaDevice;
import com.welnemex.stubs.sensor.ColorSensorStandIn;
import com.welnemex.therma.controllers.BluetoothLeService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.FileReader;
import java.io.Reader;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The device jobs through BluetoothColorService, against the colour-sensor stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeviceJobsTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private BluetoothColorService service;
	private MultiConnectHandler handler;
	private int found = -1;
	private BluetoothDevice awaiting;
	private ChromaPeripheral confirmed;
	private Boolean calibrated;
	private VTRGBCReading reading;

	private final MultiConnectHandler.EventListener listener = new MultiConnectHandler.EventListener() {
		public void onBluetoothScanFailed(int errorCode) {}
		public void onDeviceDiscovered(BluetoothDevice device, int count) {}
		public void onDiscoveryComplete(int count) { found = count; }
		public void onAwaitingButtonPress(BluetoothDevice device) { awaiting = device; }
		public void onPeripheralFailedServiceDiscovery(BluetoothDevice device) {}
		public void onConnectionConfirm(ChromaPeripheral periph) { confirmed = periph; }
	};

	@Before
	public void bindServices() {
		// Robolectric's bindService does not create the app's own service: the test hands it in.
		final BluetoothLeService le = Robolectric.buildService(BluetoothLeService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class), le.onBind(null));
		final Intent intent = new Intent(app, BluetoothColorService.class).putExtra("com.welnemex.intent.extras.api_key", "test-key");
		service = Robolectric.buildService(BluetoothColorService.class, intent).create().bind().get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@After
	public void leave() {
		// as the connection screen does when it closes; the EventBus is shared by the tests
		if (handler != null) {
			handler.cancel();
		}
		service.disconnect();
	}

	@Test
	public void connectConfirmsThePressedSensor() throws Exception {
		final ColorSensorStandIn sensor = connect();
		assertEquals(1, found);
		assertEquals(sensor.getDevice(), confirmed.getBluetoothDevice());
		await(() -> confirmed.getVoltage() > 0);
		assertEquals(3.70, confirmed.getVoltage(), 0.01);
		assertEquals("AB8967452301", confirmed.getSerialNumber());
		assertTrue(service.isPeripheralConnected());
	}

	@Test
	public void calibrationTakesTheWhiteTileAndRefusesFarOffWhite() throws Exception {
		final ColorSensorStandIn sensor = connect();
		assertTrue(service.requestCalibration((p, ok, ratio) -> calibrated = ok));
		await(() -> calibrated != null);
		assertTrue(calibrated);

		calibrated = null;
		sensor.putOnColor(Color.rgb(40, 40, 40));
		service.requestCalibration((p, ok, ratio) -> calibrated = ok);
		await(() -> calibrated != null);
		assertFalse(calibrated);
	}

	@Test
	public void scanReadsTheChosenColourBack() throws Exception {
		final ColorSensorStandIn sensor = connect();
		service.requestCalibration((p, ok, ratio) -> calibrated = ok);
		await(() -> calibrated != null);
		final int chosen = Color.rgb(200, 80, 60);
		sensor.putOnColor(chosen);
		assertTrue(service.requestColor((p, info, sense) -> reading = sense.toRGBC(info, ColorConverter.Observer.TWO_DEGREE)));
		await(() -> reading != null);
		final ColorConverter.RGB rgb = reading.getXYZ(ColorConverter.Illuminate.D65).toRGB(ColorConverter.RGBSpace.sRGB);
		assertEquals(Color.red(chosen), rgb.getRed(), 3);
		assertEquals(Color.green(chosen), rgb.getGreen(), 3);
		assertEquals(Color.blue(chosen), rgb.getBlue(), 3);
	}

	@Test
	public void noSensorInRangeCompletesDiscoveryWithNone() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		handler = service.startMultiConnect(listener);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(18));
		assertEquals(0, found);
	}

	/** Discovery, the button press and the confirm write; the peripheral then gets its record as ChromaSetup gives it. */
	private ColorSensorStandIn connect() throws Exception {
		final ColorSensorStandIn sensor = ColorSensorStandIn.install(app, -50);
		Datastore.createOrUpdate(record());
		handler = service.startMultiConnect(listener);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		await(() -> awaiting != null && sensor.pressButton());
		await(() -> confirmed != null);
		confirmed.setChromaModuleInfo(Datastore.select(confirmed.getSerialNumber()));
		service.setPeripheral(confirmed, true);
		return sensor;
	}

	private static ChromaDevice record() throws Exception {
		try (Reader reader = new FileReader(ColorSensorStandIn.RECORD)) {
			final JsonObject r = new Gson().fromJson(reader, JsonObject.class);
			final JsonObject c = r.getAsJsonObject("calibration");
			final JsonObject m = r.getAsJsonObject("adjustmentMethod");
			return ChromaDevice.newBuilder().setSerial(r.get("serial").getAsString()).setChromaModel(r.get("chromaModel").getAsString())
				.addCalibrations(ChromaDevice.ChromaCalibration.newBuilder().setPriority(c.get("priority").getAsInt())
					.setDataJson(c.get("dataJson").toString())
					.setCalColorSetReferenceDataJson(c.get("calColorSetReferenceDataJson").toString())
					.setBatch(ChromaDevice.ChromaBatch.newBuilder().setBatchNumber(r.get("batch").getAsInt())
						.addAdjustmentMethods(ChromaDevice.AdjustmentMethod.newBuilder()
							.setPhysicalTextureType(m.get("physicalTextureType").getAsString())
							.setPriority(m.get("priority").getAsInt())
							.setAdjustmentMethodData(m.get("adjustmentMethodData").toString()))))
				.build();
		}
	}

	/** Idles the main looper until done, waiting for the Bluetooth operation thread; at most 10 s. */
	private static void await(final BooleanSupplier done) throws InterruptedException {
		final long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
	}
}
