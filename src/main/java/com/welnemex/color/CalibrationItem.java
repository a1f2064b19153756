/*
 * Holds one calibration sample's red, green and blue sense values as Gson-exposed Long fields, and
 * returns them as a double array.
 */
package com.welnemex.color;

import com.google.gson.annotations.Expose;

/**
 * CalibrationItem - class to represent the calibration item abstractly
 */
public class CalibrationItem {
    @Expose
    private Long redSense, greenSense, blueSense;

    /**
     * Each int is cast to char first, so only its low 16 bits are kept: 70000 is stored as 4464
     * and -1 as 65535.
     */
    public CalibrationItem(int senseRed, int senseGreen, int senseBlue) {
        setGreenSense((char) senseGreen);
        setRedSense((char) senseRed);
        setBlueSense((char) senseBlue);
    }


    public CalibrationItem() {
    }

    public Long getRedSense() {
        return redSense;
    }

    public void setRedSense(Character redSense) {
        this.redSense = (long) redSense;
    }

    public Long getGreenSense() {
        return greenSense;
    }

    public void setGreenSense(Character greenSense) {
        this.greenSense = (long) greenSense;
    }

    public Long getBlueSense() {
        return blueSense;
    }

    public void setBlueSense(Character blueSense) {
        this.blueSense = (long) blueSense;
    }

    /**
     * All three fields must be set before this call, since unboxing a null Long throws.
     */
    public double[] toArray() {
        return new double[]{redSense, greenSense, blueSense};
    }
}
