/*
 * Checks the colour arithmetic the scan job rests on against fixed numbers. It covers sRGB to Lab
 * and LCh under D65 and the default D50, adaptation between those whites, the CIE76, CIEDE2000 and
 * CMC differences, a one-neuron network's tanh layer, and a full reading from raw counts in the
 * stub server's device record. The tests run on a plain Application, so none of the app's start-up
 * code runs.
 */
package com.welnemex.color;

import android.app.Application;
import android.graphics.Color;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welnemex.color.ColorConverter.Illuminate;
import com.welnemex.color.ColorConverter.Lab;
import com.welnemex.color.ColorConverter.Observer;
import com.welnemex.color.ColorConverter.XYZ;
import com.welnemex.color.comparison.CIE1976;
import com.welnemex.color.comparison.CIE2000;
import com.welnemex.color.comparison.CMC;
import com.welnemex.color.math.NeuralNetworkData;
import com.welnemex.color.model.ChromaModuleInfo;
import com.welnemex.color.model.InternalChromaDeviceMessage.ChromaDevice;
import com.welnemex.stubs.server.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.FileReader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The colour rules the scan job rests on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ColorMathTest {

    /**
     * Compares only the first expected.length components, each within delta, and names the failing
     * index in the message.
     */
    private static void assertArray(double[] expected, double[] actual, double delta) {
        for (int i = 0; i < expected.length; i++) {
            assertEquals("component " + i, expected[i], actual[i], delta);
        }
    }

    @Test
    public void convertsSrgbThroughXyzLabAndLch() {
        ColorConverter.RGB red65 = new ColorConverter.RGB(Color.RED, Illuminate.D65, Observer.TWO_DEGREE);
        assertArray(new double[]{53.2408, 80.0925, 67.2032}, red65.toLAB().toArray(), 0.01);
        // The one-argument constructor gives the D50 values, unlike the D65 values just above.
        ColorConverter.RGB red50 = new ColorConverter.RGB(Color.RED);
        assertArray(new double[]{54.2917, 80.8125, 69.8851}, red50.toLAB().toArray(), 0.01);

        Lab lab = new Lab(54.2917, 80.8125, 69.8851, Illuminate.D50);
        // Converting back from the D50 Lab of red must land exactly on the packed colour int.
        assertEquals(Color.RED, lab.toRGB(ColorConverter.RGBSpace.sRGB).getColor());

        // Trace: a = b = -1 gives chroma √(1 + 1) = √2, and atan2(-1, -1) = -135°, which is
        // wrapped into range as 225°.
        ColorConverter.LCH lch = new Lab(50, -1, -1, Illuminate.D50).toLCH();
        assertEquals(Math.sqrt(2), lch.getChroma(), 1e-9);
        assertEquals(225, lch.getHue(), 1e-9);
    }

    @Test
    public void bradfordAdaptsBetweenD50AndD65() {
        // The D50 white point adapted to D65 must become that white, so Lab comes out as 100, 0,
        // 0.
        XYZ d50White = new XYZ(96.422, 100.0, 82.521, Illuminate.D50, Observer.TWO_DEGREE);
        XYZ d65 = d50White.toXYZ(Illuminate.D65);
        assertArray(new double[]{100, 0, 0}, d65.toLab().toArray(), 0.01);
        Lab red65 = new ColorConverter.RGB(Color.RED, Illuminate.D65, Observer.TWO_DEGREE).toLAB();
        // The tolerance is 0.1 here, looser than elsewhere, because the value passes through two
        // conversions and an adaptation.
        assertArray(new double[]{54.2917, 80.8125, 69.8851}, red65.toXYZ().toXYZ(Illuminate.D50).toLab().toArray(), 0.1);
    }

    @Test
    public void colorDifferencesMatchPublishedPairs() {
        Lab ref = new Lab(50, 2.6772, -79.7751, Illuminate.D50);
        Lab sample = new Lab(50, 0, -82.7485, Illuminate.D50);
        assertEquals(2.0425, new CIE2000().compare(ref, sample), 1e-4);
        // The six-number overload takes L, a, b of each colour directly, without building Lab
        // objects.
        assertEquals(2.3669, new CIE2000().compare(50, 0, 0, 50, -1, 2), 1e-4);
        assertEquals(1.7387, new CMC(2, 1).compare(ref, sample), 1e-3);
        assertEquals(6.6693, new CMC(2, 1).compare(new Lab(60, 30, 20, Illuminate.D50), new Lab(55, 25, 25, Illuminate.D50)), 1e-3);
        // the same hue at twice the chroma: only the chroma term counts
        assertEquals(1.9464, new CMC(2, 1).compare(new Lab(50, 1, 1, Illuminate.D50), new Lab(50, 2, 2, Illuminate.D50)), 1e-4);
        // CIE76 is the plain distance: √(3² + 4² + 0²) = 5.
        assertEquals(5.0, new CIE1976().compare(new Lab(50, 0, 0, Illuminate.D50), new Lab(53, 4, 0, Illuminate.D50)), 1e-9);
    }

    @Test
    public void aNetworksTanhHiddenLayerIsApplied() {
        // Shape 1-1-1 with weights 2 then 1 and zero biases. Trace: 0.5 × 2 = 1, tanh gives
        // tanh(1), and the last layer multiplies by 1.
        NeuralNetworkData network = new Gson().fromJson("{\"shape\":[1,1,1],\"layerTypes\":[\"LinearLayer\",\"TanhLayer\",\"LinearLayer\"],"
                + "\"weights\":[[[2.0]],[[1.0]]],\"biasWeights\":[[0.0],[0.0]]}", NeuralNetworkData.class);
        assertEquals(Math.tanh(1.0), network.predict(new double[]{0.5}, Observer.TEN_DEGREE)[0], 1e-9);
    }

    @Test
    public void rawCountsBecomeTheReferenceColour() throws Exception {
        // The record of the sensor stand-in, as the stub server serves it.
        JsonObject record = new JsonParser().parse(new FileReader("stubs/data/chroma_device.json")).getAsJsonObject();
        JsonObject calibration = record.getAsJsonObject("calibration");
        ChromaDevice device = StubServer.record();
        ChromaModuleInfo info = new ChromaModuleInfo(device.toByteArray());
        assertEquals(84, info.getBatch());

        // Colour-set item 40 holds the counts the device reads on reference colour 40.
        JsonObject counts = calibration.getAsJsonArray("dataJson").get(40).getAsJsonObject();
        ColorSense sense = new ColorSense(0, counts.get("redSense").getAsLong(), counts.get("greenSense").getAsLong(),
                counts.get("blueSense").getAsLong(), "Raw Sense with Whitepoint");
        VTRGBCReading reading = sense.toRGBC(info, Observer.TWO_DEGREE);

        double[] expected = new double[3];
        for (int i = 0; i < 3; i++) {
            expected[i] = calibration.getAsJsonObject("calColorSetReferenceDataJson").getAsJsonArray("xyz_d50")
                    .get(40).getAsJsonArray().get(i).getAsDouble();
        }
        Lab want = new XYZ(expected, Illuminate.D50, Observer.TWO_DEGREE).toLab();
        Lab got = reading.getXYZ(Illuminate.D50).toLab();
        // Passes when CIEDE2000 between the computed and the reference colour is below 0.5; the
        // message reports the actual ΔE.
        assertTrue("ΔE " + new CIE2000().compare(want, got), new CIE2000().compare(want, got) < 0.5);
    }
}
