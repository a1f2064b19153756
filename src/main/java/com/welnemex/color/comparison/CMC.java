package com.welnemex.color.comparison;

import com.welnemex.color.ColorConverter;

/**
 * l and c divide the lightness and chroma terms, so larger values make those differences count
 * less.
 */
public class CMC {
    
    private final double l;
    private final double c;
    
    public CMC(double l, double c){
        this.l = l;
        this.c = c;
    }
    
    /**
     * The weighting terms SL, SC, SH and T use only the reference, so swapping the arguments can
     * change the result.
     */
    public double compare(ColorConverter.Lab reference, ColorConverter.Lab sample){
        // Convert if illuminates don't match.
        if(reference.getIlluminate() != sample.getIlluminate())
            sample = sample.toLab(reference.getIlluminate());
        
        // Extract the Channel Data
        double L1 = reference.getL();
        double L2 = sample.getL();
        double a1 = reference.getA();
        double a2 = sample.getA();
        double b1 = reference.getB();
        double b2 = sample.getB();
        
        // Calculate Chroma
        double c1 = Math.sqrt(Math.pow(a1, 2) + Math.pow(b1, 2));
        double c2 = Math.sqrt(Math.pow(a2, 2) + Math.pow(b2, 2));
        
        // Set deltas.
        double dL = -L1 + L2;
        double da = -a1 + a2;
        double db = -b1 + b2;
        double dC = -c1 + c2;
        
        // Calculate Delta H; rounding can leave the radicand just below 0 for equal hues.
        double dH = Math.sqrt(Math.max(0, Math.pow(da, 2) + Math.pow(db, 2) - Math.pow(dC, 2)));
        
        // Calculate H1 for Part 'T'.
        double H1 = Math.toDegrees(Math.atan2(b1, a1));
        if (H1 < 0)
            H1 = H1 + 360;
        else if (H1 >= 360)
            H1 = H1 - 360;
        
        // Calculate SL
        double SL;
        // Below L 16 the lightness weight is held at 0.511.
        if (L1 < 16)
            SL = 0.511;
        else
            SL = (0.040975 * L1) / (1 + 0.01765 * L1);
        
        // Calculate SC
        double SC = (0.0638 * c1) / (1 + 0.0131 * c1) + 0.638;
        
        // Calculate SH, part T
        double T;
        // T depends on which hue band the reference falls in, 164 to 345 degrees inclusive or
        // outside it.
        if (H1 >= 164 && H1 <= 345) {
            T = 0.56 + Math.abs(0.2 * Math.cos(Math.toRadians(168 + H1)));
        } else {
            T = 0.36 + Math.abs(0.4 * Math.cos(Math.toRadians(35 + H1)));
        }
        
        // Calculate Part Chroma, F
        double F = Math.sqrt((Math.pow(c1, 4) / (Math.pow(c1, 4) + 1900)));
        
        // Calculate SH
        double SH = SC * (F * T + 1 - F);
        
        // Final Calculations
        double deltaECMC_1 = Math.pow(dL / (this.l * SL), 2);
        double deltaECMC_2 = Math.pow(dC / (this.c * SC), 2);
        double deltaECMC_3 = Math.pow(dH / SH, 2);
        double deltaECMC = Math.sqrt(deltaECMC_1 + deltaECMC_2 + deltaECMC_3);
        
        return deltaECMC;
    }
    
}
