/*
 * Computes a CIEDE2000-style colour difference between two Lab colours. The Lab overload first
 * brings the second colour to the first colour's illuminate with toLab, then passes the six
 * channel values to the numeric overload. That overload builds chroma, hue, weighting and rotation
 * terms and combines them under one square root. Instances hold no state, so one object can be
 * reused across calls.
 */
package com.welnemex.color.comparison;

import com.welnemex.color.ColorConverter;

public class CIE2000 {

    public CIE2000(){

    }

    /**
     * Only the second argument is converted, so lab1 fixes the illuminate the distance is measured
     * in.
     */
    public double compare(ColorConverter.Lab lab1, ColorConverter.Lab lab2) {
        // Convert if illuminates don't match.
        if (lab1.getIlluminate() != lab2.getIlluminate())
            lab2 = lab2.toLab(lab1.getIlluminate());

        return compare(lab1.getL(), lab1.getA(), lab1.getB(), lab2.getL(), lab2.getA(), lab2.getB());
    }


    public double compare(double L, double a, double b, double L1, double a1, double b1) {

        // Helpers
        double Lp = (L + L1) / 2;

        double C1 = Math.sqrt(Math.pow(a, 2) + Math.pow(b, 2)); // aka chroma.
        double C2 = Math.sqrt(Math.pow(a1, 2) + Math.pow(b1, 2)); // aka chroma

        double avgC = (C1 + C2) / 2;

        // G nears 0.5 for near-neutral colours and falls toward 0 as average chroma grows past 25;
        // for example, avgC 0 gives G 0.5, which stretches the a axis before hues are taken.
        double G = (1 - Math.sqrt(Math.pow(avgC, 7) / (Math.pow(avgC, 7) + Math.pow(25, 7)))) / 2;

        double ap = a * (1 + G);
        double ap1 = a1 * (1 + G);

        double Cp = Math.sqrt(Math.pow(ap, 2) + Math.pow(b, 2)); // aka chroma prime
        double Cp1 = Math.sqrt(Math.pow(ap1, 2) + Math.pow(b1, 2)); // aka prime chroma

        double Cpavg = (Cp + Cp1) / 2;

        double hp = Math.toDegrees(Math.atan2(b, ap));
        if (hp < 0) hp += 360; // Arctangent can be less than 0. Always > 0.

        double hp1 = Math.toDegrees(Math.atan2(b1, ap1));
        if (hp1 < 0) hp1 += 360;// Arctangent can be less than 0. Always > 0.

        double hpavg;
        // Example: hues 350 and 10 differ by 340, so the mean is (350+10+360)/2 = 360, which
        // points between them rather than at 180.
        if (Math.abs(hp - hp1) > 180) { // Has to be outside of the normal 0 to 180 band
            hpavg = (hp + hp1 + 360) / 2;
        } else { // inside the band (0 to 180)
            hpavg = (hp + hp1) / 2;
        }

        double T = 1 - .17 * Math.cos(Math.toRadians(hpavg - 30)) + .24 * Math.cos(Math.toRadians(2 * hpavg)) + .32 * Math.cos(Math.toRadians(3 * hpavg + 6)) - .2 * Math.cos(Math.toRadians(4 * hpavg - 63));

        double deltaHp = hp1 - hp;
        // Wraps the hue difference into -180..180; for hp 350 and hp1 10, deltaHp of -340 becomes
        // 20.
        if (Math.abs(deltaHp) > 180) {
            if (hp1 <= hp) {
                deltaHp += 360;
            } else {
                deltaHp -= 360;
            }
        }

        double deltaLp = L1 - L;
        double deltaCp = Cp1 - Cp;

        // Turns the angular difference into a chroma-scaled distance; if either prime chroma is 0,
        // this term is 0.
        deltaHp = 2 * Math.sqrt(Cp * Cp1) * Math.sin(Math.toRadians(deltaHp) / 2);

        double Sl = 1 + ((.015 * Math.pow((Lp - 50), 2)) / Math.sqrt(20 + Math.pow((Lp - 50), 2)));
        double Sc = 1 + .045 * Cpavg;
        double Sh = 1 + .015 * Cpavg * T;

        double deltaRo = 30 * Math.exp(-(Math.pow(((hpavg - 275) / 25), 2)));
        double Rc = 2 * Math.sqrt(Math.pow(Cpavg, 7) / (Math.pow(Cpavg, 7) + Math.pow(25, 7)));
        double Rt = -Rc * Math.sin(2 * Math.toRadians(deltaRo));

        // Parametric weighting factors
        double Kl = 1;
        double Kc = 1;
        double Kh = 1;

        // The last term couples the chroma and hue differences through Rt, which acts mainly near
        // hues around 275 degrees.
        return Math.sqrt(
                Math.pow((deltaLp / (Sl * Kl)), 2) +
                        Math.pow((deltaCp / (Sc * Kc)), 2) +
                        Math.pow((deltaHp / (Sh * Kh)), 2) +
                        (deltaCp / (Sc * Kc)) * Rt * (deltaHp / (Sh * Kh)));
    }
}
