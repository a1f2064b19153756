package com.welnemex.chroma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.AsyncTask;
import android.os.Looper;

import com.welnemex.application.chroma.BuildConfig;
import com.welnemex.color.ColorConverter;
import com.welnemex.color.ColorSense;
import com.welnemex.color.model.ChromaMinerService;
import com.welnemex.color.model.ChromaModuleInfo;
import com.welnemex.stubs.server.StubServer;
import com.welnemex.stubs.start.Start;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

/**
 * ChromaSetup's refusal of a missing API key by the stub server, and a reading's download of a
 * stored record's missing alignment data. The ready and unknown-serial outcomes run through the
 * connection screen in DeviceUiJobsTest.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceRecordTest {
    private final StringBuilder mOutcome = new StringBuilder();

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start();
    }

    @Before
    public void setUp() {
        // Binding the colour service hands it the app's API key, as the application does.
        Start.bindServices(RuntimeEnvironment.getApplication());
    }

    private String setup(String address) throws Exception {
        ChromaPeripheral peripheral = new ChromaPeripheral(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address));
        AsyncTask task = peripheral.init(new ChromaPeripheral.EventListener() {
            public void onInvalidApiKey() { mOutcome.append("invalid key"); }
            public void onPeripheralReady(ChromaPeripheral device) { mOutcome.append("ready"); }
            public void onCalibrationMissing(ChromaPeripheral device) { mOutcome.append("calibration missing"); }
            public void onBatchMissing(ChromaPeripheral device) { mOutcome.append("batch missing"); }
            public void onInternetConnectionMissing(ChromaPeripheral device) { mOutcome.append("no internet"); }
        });
        task.get(30, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return mOutcome.toString();
    }

    @Test
    public void missingKeyIsInvalidKey() throws Exception {
        ChromaMinerService.Session.API_KEY = null;
        assertEquals("invalid key", setup("01:23:45:67:89:01"));
    }

    @Test
    public void aRecordStoredWithoutItsAlignmentDataGetsItWithTheNextReading() throws Exception {
        // as setup leaves it when the alignment download fails after the record's
        ChromaModuleInfo info = Datastore.createOrUpdate(StubServer.record());
        new ColorSense(4000, 1800, 1500, 900, "scan").toRGBC(BuildConfig.api_access_key, info.getSerialNumber(), ColorConverter.Observer.TWO_DEGREE);
        assertTrue(Datastore.hasAdjustmentAnn(info.getBatch()));
    }
}
