/*
 * Holds one sensor sample with its module record and time stamp, and supplies colour math shared
 * by reading types. Calibration takes sense and reference sets, adapts the reference to the
 * sensor's light and fits a least-squares sense-to-XYZ matrix. nonLinearSenseToXYZ sets the white
 * sense that senseToNLSense and sense2ChromaXYZ divide by, so it must run before them. The hooks
 * for reference light, set size and scan size return zeros in this class. applyAdjustment then
 * refines an XYZ value with a neural network or lookup table.
 */
package com.welnemex.color;

import android.util.SparseArray;

import com.welnemex.color.math.Matrix;
import com.welnemex.color.math.NearestNeighbor;
import com.welnemex.color.math.NeuralNetworkData;
import com.welnemex.color.model.ChromaModuleInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class VTRGBCReading implements Serializable {
    /**
     * Neither XYZ field is assigned in this class; it must be set before getXYZ or
     * getUnadjustedXYZ is called.
     */
    public ColorConverter.XYZ mUnadjustedXYZ;
    protected ColorConverter.XYZ mXYZ;
    private final ColorSense colorSense;
    protected final ChromaModuleInfo mChromaInfo;
    /**
     * Starts as zeros; nonLinearSenseToXYZ replaces it, and senseToNLSense divides by it.
     */
    protected double[] chromasWhiteSense = new double[3];
    private final Date mTimeStamp;

    protected VTRGBCReading(Date d, ColorSense sense, ChromaModuleInfo chromaInfo) {
        mTimeStamp = d;
        colorSense = sense;
        mChromaInfo = chromaInfo;
    }

    public ColorConverter.XYZ getUnadjustedXYZ(ColorConverter.Illuminate illuminate) {
        if (illuminate == mUnadjustedXYZ.getIlluminate()) {
            return mUnadjustedXYZ;
        } else {
            return mUnadjustedXYZ.toXYZ(illuminate);
        }
    }

    public final synchronized ColorSense getColorSense() {
        return this.colorSense;
    }

    public ColorConverter.XYZ getXYZ(ColorConverter.Illuminate illuminate) {
        if ( illuminate == mXYZ.getIlluminate() ) {
            return mXYZ;
        } else {
            return mXYZ.toXYZ(illuminate);
        }
    }

    protected double[] sense2ChromaXYZ(ColorSense sense, double[][] XYZ_trans) {
        double[] norm_sense = senseToNLSense(sense, chromasWhiteSense);
        return Matrix.multiply(XYZ_trans, norm_sense);
    }

    protected double[] senseToNLSense(ColorSense sense, double[] chroma_white_sense) {
        // Scales each channel so the white sense maps to 100, then applies a quadratic
        // cross-channel correction; green passes through and the blue cross term uses green times
        // red. A sample equal to white gives [100,100,100], so red becomes 100 - 15 + 7 = 92 and
        // blue 100 - 16 + 12 = 96.
        double[] awb = new double[]{100 * sense.getSenseRed().floatValue() / chroma_white_sense[0], 100 * sense.getSenseGreen().floatValue() / chroma_white_sense[1], 100 * sense.getSenseBlue().floatValue() / chroma_white_sense[2]};
        // These four coefficients match those in nonLinearSenseToXYZ, so readings follow the same
        // curve as calibration.
        double rr = 0.0015;
        double bb = 0.0016;
        double rg = -0.0007;
        double bg = -0.0012;

        return new double[]{awb[0] - awb[0] * rr * awb[0] - awb[0] * rg * awb[1], awb[1], awb[2] - awb[2] * bb * awb[2] - awb[1] * bg * awb[0]};
    }

    protected double[] chroma2newLight(double X, double Y, double Z, boolean D65_ON) {
        double[] ref_light;
        // Targets D65 when true, otherwise D50, both as XYZ white points with Y = 1.
        if (D65_ON) {
            ref_light = new double[]{0.95047, 1.00000, 1.08883}; // D65 white
        } else {
            ref_light = new double[]{0.96422, 1.00000, 0.82521}; // D50 white
        }
        double[] chroma_ref_light = getChromaReferenceLight();

        double[][] bradford = {{0.8951, 0.2664, -0.1614}, {-0.7502, 1.7135, 0.0367}, {0.0389, -0.0685, 1.0296}};
        double[][] bradford_inverse = {{0.9869929, -0.1470543, 0.1599627}, {0.4323053, 0.5183603, 0.0492912}, {-0.0085287, 0.0400428, 0.9684867}};

        // Bradford adaptation: both whites go into cone-like space, the diagonal of their ratios
        // scales there, and the inverse returns to XYZ, so the chroma reference white maps onto
        // the chosen white. The reference light needs no zero cone response.
        double[] rogammabetaSrc = Matrix.multiply(bradford, chroma_ref_light);
        double[] rogammabetaDest = Matrix.multiply(bradford, ref_light);

        double[][] chromatic_adaptation_diagnol_matrix = {{rogammabetaDest[0] / rogammabetaSrc[0], 0, 0}, {0, rogammabetaDest[1] / rogammabetaSrc[1], 0}, {0, 0, rogammabetaDest[2] / rogammabetaSrc[2]}};

        double[][] tmp_m33 = Matrix.multiply(bradford_inverse, chromatic_adaptation_diagnol_matrix);
        double[][] chroma_new_light_matrix = Matrix.multiply(tmp_m33, bradford);

        return Matrix.multiply(chroma_new_light_matrix, new double[]{X, Y, Z});
    }

    protected double[][] nonLinearSenseToXYZ(double[][] macBethSense, double[][] colMatrixMacbeth) {
        double rr = 0.0015;
        double bb = 0.0016;
        double rg = -0.0007;
        double bg = -0.0012;

        double[][] awb = new double[getColorSetSize()][3];
        double[][] awbnl_T = new double[getColorSetSize()][3];

        // Row 18 is taken as the white sample, so macBethSense needs at least 19 rows and at least
        // getColorSetSize() rows.
        chromasWhiteSense = new double[]{macBethSense[18][0], macBethSense[18][1], macBethSense[18][2]};

        for (int i = 0; i < getColorSetSize(); i++) {
            awb[i][0] = 100 * macBethSense[i][0] / chromasWhiteSense[0];
            awb[i][1] = 100 * macBethSense[i][1] / chromasWhiteSense[1];
            awb[i][2] = 100 * macBethSense[i][2] / chromasWhiteSense[2];
        }

        for (int i = 0; i < getColorSetSize(); i++) {
            awbnl_T[i][0] = awb[i][0] - awb[i][0] * rr * awb[i][0] - awb[i][0] * rg * awb[i][1];
            awbnl_T[i][1] = awb[i][1];
            awbnl_T[i][2] = awb[i][2] - awb[i][2] * bb * awb[i][2] - awb[i][1] * bg * awb[i][0];
        }

        return awbnl_T;
    }

    /**
     * Changes labRef in place: L is divided by 100 and a and b are shifted by 128 and divided by
     * 256, so Lab (50, 0, -128) becomes (0.5, 0.5, 0).
     */
    public static double[] applyNeuralNetwork(NeuralNetworkData network, double[] labRef, ColorConverter.Observer observer) {
        //normalize values.
        labRef[0] = labRef[0] / 100;
        labRef[1] = (labRef[1] + 128) / 256;
        labRef[2] = (labRef[2] + 128) / 256;

        return network.predict(labRef, observer);
    }

    protected static ColorConverter.XYZ applyAdjustment(Object linearFit, ColorConverter.XYZ uncorrectedXyz, ColorConverter.Illuminate illuminate, ColorConverter.Observer observer) {
        // The value is first converted to the target illuminant; with a null fit, or one of
        // neither type, it is returned as is.
        ColorConverter.XYZ xyz = uncorrectedXyz.toXYZ(illuminate);
        if (linearFit != null) {
            // A NeuralNetworkData fit predicts a reference Lab; a List fit is cast to ArrayList
            // and used as a nearest-neighbour lookup table. Either Lab result is turned back into
            // XYZ under the same illuminant and observer.
            if (linearFit instanceof NeuralNetworkData) {
                //neural network model.
                double[] referenceLab = applyNeuralNetwork(((NeuralNetworkData) linearFit), xyz.toLab().toArray(), observer);
                xyz = (new ColorConverter.Lab(referenceLab, illuminate, observer)).toXYZ();
            } else if (linearFit instanceof List) {
                //lookup table information
                double referenceLab[] = NearestNeighbor.applyLookupTable(((ArrayList) linearFit), xyz.toLab().toArray());
                xyz = (new ColorConverter.Lab(referenceLab, illuminate, observer)).toXYZ();
            }
        }
        return xyz;
    }

    /**
     *  description... this creates a linear matrix for translate a sense matrix to an XYZ matrix
     *
     * @param inputColorSet   - triStimulas values of real xyz color from acquired reference
     * @param senseColorSet   - chroma reading of same extracted reference
     * @return                - double matrix
     */
    protected double[][] createSense2XYZMatrix(double[][] inputColorSet, double[][] senseColorSet) {

        //Matrix Multiply 1
        double[][] senseColorTrans = Matrix.transpose(senseColorSet);
        // inputColorSet and senseColorSet need the same number of columns, one per sample; the
        // result has one row per reference value and one column per sense channel.
        double[][] matrix_multi1 = Matrix.multiply(inputColorSet, senseColorTrans);

        //Matrix Multiply 3 and 2, inverted in place
        double[][] matrix_multi3 = Matrix.multiply(senseColorSet, senseColorTrans);
        Matrix.invert(matrix_multi3);
        // The result is X·Sᵀ·(S·Sᵀ)⁻¹, a least-squares map from sense to reference values. S·Sᵀ
        // must be nonsingular, which needs at least as many independent samples as sense channels.
        //this is a linear transformation matrix .
        return Matrix.multiply(matrix_multi1, matrix_multi3);
    }

    /**
     * The first argument is used as the sense data and the second as the D50 reference values.
     */
    public double[][] sense2XYZ(double[][] senseTranspose, double[][] referenceTranspose) {
        // Both arguments arrive with one sample per row; the reference is adapted to the sensor's
        // light before transposing, so the fit maps sense onto reference values under that light.
        double[][] senseColorSet = Matrix.transpose(senseTranspose);
        //convert Reference D50/D65 to Chromas
        double[][] inputColorSetChroma = updateTriStimulas2ChromaLight(referenceTranspose);
        //update tristimulas, so we can get a better number out of this. (according to chromas)
        double[][] macBeth_XYZ_trans = Matrix.transpose(inputColorSetChroma);
        //create matrix
        return createSense2XYZMatrix(macBeth_XYZ_trans, senseColorSet);
    }

    protected double[][] updateTriStimulas2ChromaLight(double[][] referenceTranspose) {
        double[] inputSourceIlluminate = getChromaReferenceLight();
        // Converts D50 reference values to the illuminant from getChromaReferenceLight over
        // getLinearFitScanSize() samples.
        return ColorConverter.d50XYZ2CustomIlluminate(referenceTranspose, getLinearFitScanSize(), inputSourceIlluminate);
    }

    public SparseArray<ColorConverter.Lab> getUnifiedColors() throws Exception {
        throw new Exception("Method Not Implemented");
    }

    protected double[] getChromaReferenceLight() {
        return new double[]{0, 0, 0};
    }

    protected int getColorSetSize() {
        return 0;
    }

    protected int getLinearFitScanSize() {
        return 0;
    }

    public ChromaModuleInfo getChromaModuleInfo() { return mChromaInfo; }
}
