package com.welnemex.color.comparison;

import com.welnemex.color.ColorConverter;

/**
 * Plain Euclidean distance in Lab; for example (50,0,0) against (53,4,0) gives sqrt(9+16+0) = 5.
 * Only the sample is converted, to the reference's illuminate.
 */
public class CIE1976 {
    
    
    /*
     * reference - Lab objects from which deltaE is being measured.
     * sample - Lab object being compared to reference.
     * This is used to measure how close the sample is to a standard reference.
     * It is recommended that all Lab objects be in the same illuminate~
     * This call will convert if necessary.
     */
    public double compare(ColorConverter.Lab reference, ColorConverter.Lab sample){
        // Convert if illuminates don't match.
        if(reference.getIlluminate() != sample.getIlluminate())
            sample = sample.toLab(reference.getIlluminate());
        
        // Calculate and return.
        return Math.sqrt(Math.pow(reference.getL()-sample.getL(),2) + Math.pow(reference.getA()-sample.getA(),2) + Math.pow(reference.getB()-sample.getB(),2));
    }
}
