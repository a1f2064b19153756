/*
 * Receives a peripheral's calibration result, with a success flag and white-point ratio.
 */
package com.welnemex.chroma.events;

import com.welnemex.chroma.ChromaPeripheral;

public interface OnCalibrationEventListener {
    void onCalibration(ChromaPeripheral peripheral, boolean success, double[] whitePointRatio);
}
