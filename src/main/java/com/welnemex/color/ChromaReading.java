/*
 * Turns one raw ColorSense reading into XYZ for several device variants, each extending
 * VTRGBCReading. Each constructor reads the reference colours from the calibration JSON through
 * ChromaUtils, takes the device's stored calibration sense values, builds a sense-to-XYZ matrix
 * from them and applies it to the reading. It then moves the result to a new light, stores it as
 * mUnadjustedXYZ and derives the adjusted mXYZ from it. Radius and Chroma20Reading build the
 * matrix directly, while Chroma30Reading, Chroma21Reading and Chroma11Reading pass through a
 * non-linear step first. Radius also derives unified Lab values from batch data.
 */
package com.welnemex.color;

import android.util.SparseArray;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.welnemex.chroma.Datastore;
import com.welnemex.color.ColorConverter.Illuminate;
import com.welnemex.color.ColorConverter.Lab;
import com.welnemex.color.ColorConverter.Observer;
import com.welnemex.color.ColorConverter.XYZ;
import com.welnemex.color.math.Matrix;
import com.welnemex.color.math.NeuralNetworkData;
import com.welnemex.color.model.ChromaModuleInfo;
import com.welnemex.color.model.InternalChromaDeviceMessage.ChromaDevice;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

abstract 	 class ChromaReading {
    public static class Radius extends VTRGBCReading {

        /**
         * Lab values keyed by the integer keys of the batch's uANN data; empty when that data has
         * none.
         */
        private final SparseArray<Lab> mUnifiedValues;
        /**
         * Row count of the reference matrix, used as both the colour set size and the fit size.
         */
        private int length;

        public Radius(Date timeStamp, ColorSense sense, ColorConverter.Observer observer, ChromaModuleInfo chromaDevice) {
            super(timeStamp, sense, chromaDevice);
            final ChromaDevice.ChromaCalibration calibration = chromaDevice.getChromaCalibration();
            final double[][] mb_t = ChromaUtils.getColorReferenceMatrixTranspose(calibration);
            // Must be set before the next line, which reads it through getColorSetSize(), so there
            // are as many calibration entries as reference rows.
            this.length = mb_t.length;
            final double[][] mbSenseTranspose = Matrix.toMatrix(chromaDevice.getCalibrationItems(), getColorSetSize());
            final double[][] sense2xyz = sense2XYZ(mbSenseTranspose, mb_t);
            final double[] chromaXYZ = sense2ChromaXYZ(sense, sense2xyz);
            final double[] d65XYZ = chroma2newLight(chromaXYZ[0], chromaXYZ[1], chromaXYZ[2], true);
            // Set before applyUnification, which feeds it to each network.
            mUnadjustedXYZ = new XYZ(d65XYZ, Illuminate.D65, Observer.TWO_DEGREE);
            mUnifiedValues = applyUnification(chromaDevice, observer);
        }

        /**
         * Each network under uANN, found by the batch number as a string key, is applied to the
         * unadjusted D65 XYZ, and its Lab result is stored under its key. With aANN present, mXYZ
         * comes from the aANN "95" network applied to unified entry 95, or from the device's
         * adjustment method when there is no entry 95. Without aANN, mXYZ is not assigned here.
         */
        private SparseArray<Lab> applyUnification(ChromaModuleInfo chromaDevice, Observer observer) {
            SparseArray<Lab> unifiedColors = new SparseArray<>();

            Gson gson = new Gson();
            JsonObject root = Datastore.getUnificationData(chromaDevice.getBatch());
            if (root.has("uANN")) {
                Type type = new TypeToken<HashMap<Integer, NeuralNetworkData>>() {
                }.getType();
                // The TypeToken gives Integer map keys, so a JSON key such as "3" arrives as the
                // Integer 3.
                HashMap<Integer, NeuralNetworkData> unifingANNS = gson.fromJson(root.getAsJsonObject("uANN").get(chromaDevice.getBatch() + ""), type);
                for (Map.Entry<Integer, NeuralNetworkData> entry : unifingANNS.entrySet()) {
                    XYZ xyz = applyAdjustment(entry.getValue(), mUnadjustedXYZ, Illuminate.D65, Observer.TWO_DEGREE);
                    unifiedColors.put(entry.getKey(), xyz.toLab());
                }
            }
            if (root.has("aANN")) {
                NeuralNetworkData ann = gson.fromJson(root.getAsJsonObject("aANN").get("95"), NeuralNetworkData.class);
                if (unifiedColors.indexOfKey(95) == -1) {
                    mXYZ = applyAdjustment(mChromaInfo.getAdjustmentMethod(), mUnadjustedXYZ, Illuminate.D65, observer);
                } else {
                    mXYZ = applyAdjustment(ann, unifiedColors.get(95).toXYZ(), Illuminate.D65, observer);
                }
            }

            return unifiedColors;
        }


        /**
         * Applies the matrix directly to the reading's RGB vector, as Chroma20Reading does.
         */
        @Override
        protected double[] sense2ChromaXYZ(ColorSense sense, double[][] xyz) {
            return Matrix.multiply(xyz, sense.toRGBArray());
        }

        @Override
        protected double[] getChromaReferenceLight() {
            return new double[]{0.974, 1.0, 1.082};
        }

        @Override
        protected int getColorSetSize() {
            return length;
        }

        @Override
        public int getLinearFitScanSize() {
            return length;
        }

        @Override
        public SparseArray<Lab> getUnifiedColors() {
            return mUnifiedValues;
        }
    }

    /**
     * Non-linear variant over 24 colours; it takes the observer for the final adjustment and picks
     * its reference light by batch.
     */
    public static class Chroma30Reading extends VTRGBCReading {

        public Chroma30Reading(Date timeStamp, ColorSense sense, ColorConverter.Observer observer, ChromaModuleInfo chromaDevice) {
            super(timeStamp, sense, chromaDevice);
            final ChromaDevice.ChromaCalibration calibration = chromaDevice.getChromaCalibration();
            final double[][] mb_t = ChromaUtils.getColorReferenceMatrixTranspose(calibration);

            // The reference triples are moved to the chroma light and passed to Matrix.copy with
            // 24 rows and 3 columns, matching the 24 calibration entries read next.
            final double[][] ref_xyz_chromaLight_T = Matrix.copy(updateTriStimulas2ChromaLight(mb_t), getColorSetSize(), 3);
            final double[][] sense_value_matrix_transpose = Matrix.toMatrix(chromaDevice.getCalibrationItems(), 24);
            final double[][] awbnl_T = nonLinearSenseToXYZ(sense_value_matrix_transpose, ref_xyz_chromaLight_T);

            final double[][] reference_xyz_matrix = Matrix.transpose(ref_xyz_chromaLight_T);
            final double[][] awbnl = Matrix.transpose(awbnl_T);


            final double[][] nl_sense2xyz = createSense2XYZMatrix(reference_xyz_matrix, awbnl);
            final double[] chromaXYZ = sense2ChromaXYZ(sense, nl_sense2xyz);
            final double[] d65XYZ = chroma2newLight(chromaXYZ[0], chromaXYZ[1], chromaXYZ[2], true);

            mUnadjustedXYZ = new XYZ(d65XYZ, Illuminate.D65,Observer.TWO_DEGREE);
            // The adjustment uses the caller's observer, while the unadjusted value stays at the
            // two-degree observer.
            mXYZ = applyAdjustment(chromaDevice.getAdjustmentMethod(), mUnadjustedXYZ, Illuminate.D65, observer);
        }


        @Override
        protected double[] getChromaReferenceLight() {
            // Batches 20 and 21 get 0.93 as the third component and every other batch 0.88, so
            // batch 22 gives {0.98, 1.0, 0.88}.
            int batch = getChromaModuleInfo().getBatch();
            if (batch == 21 || batch == 20) {
                return new double[]{0.98, 1.0, .93};
            }
            return new double[]{0.98, 1.0, .88};
        }

        @Override
        protected int getColorSetSize() {
            return 24;
        }

        @Override
        public int getLinearFitScanSize() {
            return 24;
        }
    }

    /**
     * Same steps as Chroma30Reading, but with a fixed reference light and the two-degree observer
     * for the adjustment.
     */
    public static final class Chroma21Reading extends VTRGBCReading {

        public Chroma21Reading(Date timeStamp, ColorSense sense, ChromaModuleInfo chromaDevice) {
            super(timeStamp, sense, chromaDevice);
            final ChromaDevice.ChromaCalibration calibration = chromaDevice.getChromaCalibration();
            final double[][] mb_t = ChromaUtils.getColorReferenceMatrixTranspose(calibration);

            final double[][] ref_xyz_chromaLight_T = Matrix.copy(updateTriStimulas2ChromaLight(mb_t), getColorSetSize(), 3);
            final double[][] sense_value_matrix_transpose = Matrix.toMatrix(chromaDevice.getCalibrationItems(), 24);
            final double[][] awbnl_T = nonLinearSenseToXYZ(sense_value_matrix_transpose, ref_xyz_chromaLight_T);

            final double[][] reference_xyz_matrix = Matrix.transpose(ref_xyz_chromaLight_T);
            final double[][] awbnl = Matrix.transpose(awbnl_T);


            final double[][] nl_sense2xyz = createSense2XYZMatrix(reference_xyz_matrix, awbnl);
            final double[] chromaXYZ = sense2ChromaXYZ(sense, nl_sense2xyz);
            final double[] d65XYZ = chroma2newLight(chromaXYZ[0], chromaXYZ[1], chromaXYZ[2], true);

            mUnadjustedXYZ = new XYZ(d65XYZ, Illuminate.D65,Observer.TWO_DEGREE);
            mXYZ = applyAdjustment(chromaDevice.getAdjustmentMethod(), mUnadjustedXYZ, Illuminate.D65, Observer.TWO_DEGREE);
        }


        @Override
        protected double[] getChromaReferenceLight() {
            return new double[]{0.98, 1.0, .93};
        }

        @Override
        protected int getColorSetSize() {
            return 24;
        }

        @Override
        public int getLinearFitScanSize() {
            return 24;
        }
    }

    /**
     * Linear variant over 96 calibration colours; its constructor is protected and takes no
     * observer.
     */
    public static final class Chroma20Reading extends VTRGBCReading {

        protected Chroma20Reading(Date timeStamp, ColorSense sense, ChromaModuleInfo chromaDevice) {
            super(timeStamp, sense, chromaDevice);
            final ChromaDevice.ChromaCalibration calibration = chromaDevice.getChromaCalibration();
            final double[][] mb_t = ChromaUtils.getColorReferenceMatrixTranspose(calibration);
            final double[][] mbSenseTranspose = Matrix.toMatrix(chromaDevice.getCalibrationItems(), getColorSetSize());
            // The reference rows go in without the chroma-light step that the non-linear variants
            // apply.
            final double[][] sense2xyz = sense2XYZ(mbSenseTranspose, mb_t);
            final double[] chromaXYZ = sense2ChromaXYZ(sense, sense2xyz);
            final double[] d65XYZ = chroma2newLight(chromaXYZ[0], chromaXYZ[1], chromaXYZ[2], true);
            mUnadjustedXYZ = new XYZ(d65XYZ, Illuminate.D65, Observer.TWO_DEGREE);
            mXYZ = applyAdjustment(chromaDevice.getAdjustmentMethod(), mUnadjustedXYZ, Illuminate.D65, Observer.TWO_DEGREE);
        }

        @Override
        protected double[] getChromaReferenceLight() {
            return new double[]{0.96, 1.0, 0.92};
        }

        @Override
        protected double[] sense2ChromaXYZ(ColorSense sense, double[][] xyz) {
            return Matrix.multiply(xyz, sense.toRGBArray());
        }

        @Override
        public int getColorSetSize() {
            return 96;
        }


        @Override
        public int getLinearFitScanSize() {
            return 96;
        }
    }

    /**
     * Non-linear variant that uses 51 calibration colours in the non-linear step but only 24 for
     * the matrix, and produces D50 where the others produce D65.
     */
    public static final class Chroma11Reading extends VTRGBCReading {

        public Chroma11Reading(Date timeStamp, ColorSense sense, ChromaModuleInfo chromaDevice) {
            super(timeStamp, sense, chromaDevice);
            final ChromaDevice.ChromaCalibration calibration = chromaDevice.getChromaCalibration();
            final double[][] mb_t = ChromaUtils.getColorReferenceMatrixTranspose(calibration);



            // Not trimmed here, so every reference row takes part in the non-linear step.
            final double[][] ref_xyz_chromaLight_T = updateTriStimulas2ChromaLight(mb_t);
            final double[][] sense_value_matrix_transpose = Matrix.toMatrix(chromaDevice.getCalibrationItems(), getColorSetSize());
            final double[][] awbnl_T = nonLinearSenseToXYZ(sense_value_matrix_transpose, ref_xyz_chromaLight_T);

            // Matrix.copy gets getLinearFitScanSize() rows (24) and the full column count, so only
            // those rows reach createSense2XYZMatrix.
            final double[][] reference_xyz_matrix = Matrix.transpose(Matrix.copy(ref_xyz_chromaLight_T, getLinearFitScanSize(), ref_xyz_chromaLight_T[0].length));
            final double[][] awbnl = Matrix.transpose(Matrix.copy(awbnl_T, getLinearFitScanSize(), awbnl_T[0].length));

            final double[][] nl_sense2xyz = createSense2XYZMatrix(reference_xyz_matrix, awbnl);
            final double[] chromaXYZ = sense2ChromaXYZ(sense, nl_sense2xyz);
            // false goes with the D50 label on the next line; the other variants pass true and
            // label the result D65.
            final double[] d50XYZ = chroma2newLight(chromaXYZ[0], chromaXYZ[1], chromaXYZ[2], false);

            mUnadjustedXYZ = new XYZ(d50XYZ, Illuminate.D50, Observer.TWO_DEGREE);
            mXYZ = applyAdjustment(chromaDevice.getAdjustmentMethod(), mUnadjustedXYZ, Illuminate.D50, Observer.TWO_DEGREE);
        }

        @Override
        protected double[] getChromaReferenceLight() {
            return new double[]{0.988754, 1.0, 0.7768643664821};
        }


        @Override
        public int getColorSetSize() {
            return 51;
        }


        @Override
        public int getLinearFitScanSize() {
            return 24;
        }
    }
}
