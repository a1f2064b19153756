/*
 * Converts colours between sRGB, CIE XYZ, L*a*b* and LCH, each tagged with a D50 or D65 reference
 * white and a 2° or 10° observer. Data usually flows RGB.toXYZ, then XYZ.toLab, then Lab.toLCH,
 * and back through Lab.toXYZ and XYZ.toRGB, with XYZ.toXYZ moving between reference whites by a
 * Bradford chromatic adaptation. The static helpers at the top supply white points and adaptation
 * matrices shared by every container. All containers are immutable and Parcelable: each writes its
 * doubles first and then enum ordinals, and its private Parcel constructor reads them back in the
 * same order.
 */
package com.welnemex.color;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import com.welnemex.color.math.Matrix;

public abstract class ColorConverter {

    /**
     * Clamps a 0..1 component and scales it to an 8-bit channel with floor(c*256), sending exactly
     * 1.0 to 255 rather than 256. For a component built as n/255, floor(n*256/255) = floor(n +
     * n/255) gives back n for n below 255, so a colour int survives the round trip; 0.5 gives 128.
     */
    private static int normalize(double component) {
        double clamped = Math.max(0.0, Math.min(1.0, component));
        return (int) Math.floor(clamped == 1.0 ? 255 : (clamped * 256.0));
    }

    /**
     * Returns the reference white's XYZ with Y normalised to 1, chosen by observer and illuminant;
     * any illuminant other than D65 falls through to D50. A new array is built on each call, which
     * Lab.toXYZ relies on when it scales the result in place.
     */
    private static double[] getWhitePointReference(Observer observer, Illuminate space) {
        double[] ret;
        switch (space) {
            case D65:
                ret = (observer == Observer.TWO_DEGREE) ? new double[]{0.95047, 1.0, 1.08883} : new double[]{0.94811, 1.0, 1.07304};
                break;
            case D50:
            default:
                ret = (observer == Observer.TWO_DEGREE) ? new double[]{0.96422, 1.0, 0.82521} : new double[]{0.96720, 1.0, 0.81427};
                break;
        }
        return ret;
    }

    /**
     * Bradford adaptation: maps both reference whites into cone space, builds the diagonal of
     * destination-over-source ratios, and applies M = inverse * diag * bradford to the source XYZ.
     * The result keeps the source's scale (0..100 if the source was), because the white points
     * only enter as ratios.
     */
    static double[] adaptation(XYZ source, Illuminate destIll, Observer destObs) {
        double[] srcRefWhite = getWhitePointReference(source.mObserver, source.mIlluminate);
        double[] destRefWhite = getWhitePointReference(destObs, destIll);
        double[][] bradford = {
                {0.8951000f, 0.2664000f, -0.1614000f},
                {-0.7502000f, 1.7135000f, 0.0367000f},
                {0.0389000f, -0.0685000f, 1.0296000f}
        };
        double[][] bradford_inverse = {
                {0.9869929f, -0.1470543f, 0.1599627f},
                {0.4323053f, 0.5183603f, 0.0492912f},
                {-0.0085287f, 0.0400428f, 0.9684867f}
        };
        // These cone responses of the two whites feed only the diagonal ratios, so their own scale
        // cancels out.
        double[] rogammabetaSrc = Matrix.multiply(bradford, srcRefWhite);
        double[] rogammabetaDest = Matrix.multiply(bradford, destRefWhite);
        double[][] chromatic_adaptation_middle_matrix = {
                {rogammabetaDest[0] / rogammabetaSrc[0], 0, 0},
                {0, rogammabetaDest[1] / rogammabetaSrc[1], 0},
                {0, 0, rogammabetaDest[2] / rogammabetaSrc[2]}
        };
        double[][] leftM = Matrix.multiply(bradford_inverse, chromatic_adaptation_middle_matrix);
        // Order matters: the cone transform applies first, then scaling, then the return to XYZ;
        // swapping the multiplications would give a different matrix.
        double[][] M = Matrix.multiply(leftM, bradford);
        double[] newXYZ = new double[3];
        newXYZ[0] = M[0][0] * source.X + M[0][1] * source.Y + M[0][2] * source.Z;
        newXYZ[1] = M[1][0] * source.X + M[1][1] * source.Y + M[1][2] * source.Z;
        newXYZ[2] = M[2][0] * source.X + M[2][1] * source.Y + M[2][2] * source.Z;
        return newXYZ;
    }

    /**
     * Adapts the first linearFitSize rows of referenceXYZ from the 2° D50 white to newIlluminate.
     * linearFitSize must not exceed referenceXYZ.length or the loop runs past the array, and an
     * empty referenceXYZ fails at referenceXYZ[0].
     */
    static double[][] d50XYZ2CustomIlluminate(double[][] referenceXYZ, int linearFitSize,
                                              double[] newIlluminate) {
        double[][] M = d50toNewIlluminate(newIlluminate);
        // Rows at or beyond linearFitSize are left as the zero-filled rows allocated here;
        // processed rows are replaced by the arrays Matrix.multiply returns.
        double[][] output = new double[referenceXYZ.length][referenceXYZ[0].length];
        for (int i = 0; i < linearFitSize; i++) {
            output[i] = Matrix.multiply(M, referenceXYZ[i]);
        }
        return output;
    }

    /**
     * Builds the Bradford matrix from the 2° D50 white to the white given in newIllumXYZ, using
     * the same three-step product as adaptation. newIllumXYZ should be on the Y = 1 scale of
     * getWhitePointReference, since each diagonal entry is a ratio of the two whites' cone
     * responses.
     */
    static double[][] d50toNewIlluminate(double[] newIllumXYZ) {
        double[][] Ma = {
                {0.8951, 0.2664, -0.1614},
                {-0.7502, 1.7135, 0.0367},
                {0.0389, -0.0685, 1.0296}
        };
        // Ma is copied before Matrix.invert and the copy is then used as the inverse, so the final
        // multiply can still use the forward matrix.
        double[][] MaI = Matrix.copy(Ma);
        Matrix.invert(MaI);
        double[] roGamBetaS = Matrix.multiply(Ma, getWhitePointReference(Observer.TWO_DEGREE,
                Illuminate.D50));
        double[] roGamBetaD = Matrix.multiply(Ma, newIllumXYZ);
        double[][] RoGamBetaDiagonal = {
                {0, 0, 0},
                {0, 0, 0},
                {0, 0, 0}
        };
        for (int i = 0; i < 3; i++) {
            RoGamBetaDiagonal[i][i] = roGamBetaD[i] / roGamBetaS[i];
        }

        double[][] leftM = Matrix.multiply(MaI, RoGamBetaDiagonal);

        return Matrix.multiply(leftM, Ma);
    }

    /**
     * The ordinal of each constant is written to parcels, so reordering or inserting constants
     * changes how stored parcels are read back. toString gives the label shown in Lab.toString.
     */
    public enum Observer {
        TWO_DEGREE,
        TEN_DEGREE;

        @Override
        public String toString() {
            String ret;
            switch (this) {
                case TWO_DEGREE:
                    ret = "2°";
                    break;
                default:
                    ret = "10°";
            }
            return ret;
        }
    }

    public enum RGBSpace {
        sRGB
    }

    /**
     * Ordinals go into every parcel and select the white point and RGB matrices, so the order of
     * constants must stay fixed.
     */
    public enum Illuminate {
        D50,
        D65
    }

    /**
     * Holds raw sRGB components that are not clamped, so values from XYZ.toRGB may fall outside
     * 0..1; clamping happens only when channels or a colour int are requested.
     */
    public static class RGB implements Parcelable {
        public static final Parcelable.Creator<RGB> CREATOR = new Parcelable.Creator<RGB>() {
            @Override
            public RGB createFromParcel(Parcel source) {
                return new RGB(source);
            }

            @Override
            public RGB[] newArray(int size) {
                return new RGB[size];
            }
        };
        private final double r;
        private final double g;
        private final double b;
        private final Illuminate mSpace;
        private final RGBSpace mRGBProfile;
        private final Observer mObserver;


        /**
         * Creates a RGB color container in the sRGB space
         *
         * @param color      api color
         * @param illuminate use when converting into simmilar object
         * @param observer   use when converting into similar object
         */
        public RGB(@android.support.annotation.ColorInt int color, Illuminate illuminate, Observer observer) {
            // Channels become 0..1 by dividing by 255; alpha in the colour int is dropped.
            r = Color.red(color) / 255f;
            g = Color.green(color) / 255f;
            b = Color.blue(color) / 255f;
            mSpace = illuminate;
            mRGBProfile = RGBSpace.sRGB;
            mObserver = observer;

        }

        /**
         * Creates a RGB color container in 2° and D50 by default
         *
         * @param color android api color
         */
        public RGB(@android.support.annotation.ColorInt int color) {
            this(color, Illuminate.D50, Observer.TWO_DEGREE);
        }

        /**
         * Creates a RGB color container
         * @param rgb 3 value array
         * @param ill color illuminant
         * @param observer 2° or 10°
         * @param rgbProfile color space used
         */
        public RGB(double[] rgb, Illuminate ill, Observer observer, RGBSpace rgbProfile){
            this(rgb[0], rgb[1], rgb[2], ill, observer, rgbProfile);
        }

        /**
         * Creates a RGB color container
         * @param r red component
         * @param g green component
         * @param b blue component
         * @param illuminate color illuminant
         * @param observer 2° or 10°
         * @param rgbSpace color space used
         */
        public RGB(double r, double g, double b, Illuminate illuminate, Observer observer, RGBSpace rgbSpace) {
            this.r = r;
            this.g = g;
            this.b = b;
            mSpace = illuminate;
            mRGBProfile = rgbSpace;
            mObserver = observer;
        }

        /**
         * Reads fields in exactly the order writeToParcel writes them; an ordinal out of range for
         * the current enum throws.
         */
        private RGB(Parcel in) {
            this.r = in.readDouble();
            this.g = in.readDouble();
            this.b = in.readDouble();
            this.mSpace = Illuminate.values()[in.readInt()];
            this.mRGBProfile = RGBSpace.values()[in.readInt()];
            this.mObserver = Observer.values()[in.readInt()];
        }

        /**
         * Color.rgb always sets alpha to 255, which toHexString and toString rely on.
         */
        @android.support.annotation.ColorInt
        public int getColor() {
            return Color.rgb(normalize(r), normalize(g), normalize(b));
        }

        public double getRawRed(){
            return r;
        }

        public double getRawGreen(){
            return g;
        }

        public double getRawBlue(){
            return b;
        }

        public int getRed() {
            return normalize(r);
        }

        public int getGreen() {
            return normalize(g);
        }

        public int getBlue() {
            return normalize(b);
        }

        /**
         * @return hex string in format #RRGGBB
         */
        public String toHexString() {
            // With alpha 0xFF the hex string always has eight digits, so dropping the first two
            // leaves RRGGBB; for example 0xFF80FF00 gives "#80FF00".
            return "#" + Integer.toHexString(getColor()).substring(2).toUpperCase();
        }

        public Lab toLAB() {
            return toXYZ().toLab();
        }

        /**
         * Linearises each component with the sRGB curve, multiplies by the RGB-to-XYZ matrix for
         * this illuminant, and scales to 0..100. White (1,1,1) under D65 gives row sums 0.95047,
         * 1.0, 1.08883, matching the D65 2° white point.
         */
        public XYZ toXYZ() {
            double[] rgb = new double[]{getRawRed(), getRawGreen(), getRawBlue()};
            int i = 0;
            for(double val : rgb){
                // Inverse companding: below 0.04045 the curve is linear, otherwise
                // ((v+0.055)/1.055)^2.4; for example 0.5 becomes about 0.214.
                if (val <= 0.04045) {
                    rgb[i] = val / 12.92;
                } else {
                    rgb[i] = Math.pow((0.055 + val) / 1.055, 2.4);
                }
                i++;
            }

            // Only D65 gets the D65 matrix; every other illuminant uses the D50 matrix.
            double[][] M;
            if(mSpace == Illuminate.D65) {
                M = new double[][]{
                        {0.4124564, 0.3575761, 0.1804375},
                        {0.2126729, 0.7151522, 0.0721750},
                        {0.0193339, 0.1191920, 0.9503041}
                };
            } else{
                M = new double[][]{
                        {0.4360747, 0.3850649, 0.1430804},
                        {0.2225045, 0.7168786, 0.0606169},
                        {0.0139322, 0.0971045, 0.7141733}
                };
            }

            double[] xyz = Matrix.multiply(M, rgb);
            // Scaling by 100 puts Y of white near 100, the scale that XYZ.toLab divides back out.
            for(i = 0;i<xyz.length;i++){
                xyz[i]*=100;
            }
            return new XYZ(xyz, mSpace, mObserver);
        }

        @Override
        public String toString() {
            // Same as toHexString but with lowercase hex digits.
            return "#" + Integer.toHexString(getColor()).substring(2);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Order must match the Parcel constructor: three doubles, then illuminant, profile and
         * observer ordinals.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeDouble(this.r);
            dest.writeDouble(this.g);
            dest.writeDouble(this.b);
            dest.writeInt(this.mSpace.ordinal());
            dest.writeInt(this.mRGBProfile.ordinal());
            dest.writeInt(this.mObserver.ordinal());
        }
    }

    /**
     * CIE L*a*b* space color container.
     */
    public static class Lab implements Parcelable {
        public static final Parcelable.Creator<Lab> CREATOR = new Parcelable.Creator<Lab>() {
            @Override
            public Lab createFromParcel(Parcel source) {
                return new Lab(source);
            }

            @Override
            public Lab[] newArray(int size) {
                return new Lab[size];
            }
        };
        /**
         * L is lightness, a and b the opponent axes; the illuminant and observer select the white
         * point for converting back to XYZ.
         */
        private final Illuminate mIlluminate;
        private final double L;
        private final double a;
        private final double b;
        private final Observer mObserver;

        public Lab(double l_value, double a_value, double b_value, Illuminate illuminate, Observer observer) {
            L = l_value;
            a = a_value;
            this.b = b_value;
            this.mIlluminate = illuminate;
            this.mObserver = observer;
        }

        public Lab(double l_value, double a_value, double b_value, Illuminate illuminate) {
            this(l_value, a_value, b_value, illuminate, Observer.TWO_DEGREE);
        }

        protected Lab(Parcel in) {
            L = in.readDouble();
            a = in.readDouble();
            b = in.readDouble();
            mIlluminate = Illuminate.values()[in.readInt()];
            mObserver = Observer.values()[in.readInt()];
        }

        public Lab(double[] lab, Illuminate ill, Observer observer) {
            this(lab[0], lab[1], lab[2], ill, observer);
        }

        public double getL() {
            return L;
        }

        public double getA() {
            return a;
        }

        public double getB() {
            return b;
        }

        public Illuminate getIlluminate() {
            return mIlluminate;
        }

        public XYZ toXYZ() {
            // eps = 216/24389 (about 0.008856) and k = 24389/27 (about 903.3) are the CIE
            // thresholds; k*eps = 8 is the lightness where the cube segment meets the linear one.
            double eps = 216.0 / 24389.0;
            double k = 24389.0 / 27.0;
            double fy = (L + 16) / 116.0;
            double fx = (a / 500.0) + fy;
            double fz = fy - (b / 200.0);
            // Scaled in place to the 0..100 range; this is harmless because getWhitePointReference
            // hands back a new array on each call.
            double[] refWhite = getWhitePointReference(mObserver, mIlluminate);
            for(int i=0;i<refWhite.length;i++){
                refWhite[i]*=100.0;
            }

            double xr;
            // Each ratio uses the cube when it clears eps, else the linear segment; for L = 100
            // and a = b = 0 all three f values are 1, so the result is exactly the white point
            // times 100.
            if (Math.pow(fx, 3) > eps) {
                xr = Math.pow(fx, 3);
            } else {
                xr = (116.0 * fx - 16) / k;
            }
            double yr;
            // Y is tested on L itself against k*eps = 8; for example L = 4 gives yr = 4/903.3,
            // about 0.0044.
            if (L > k * eps) {
                yr = Math.pow(((L + 16) / 116.0), 3);
            } else {
                yr = L / k;
            }
            double zr;
            if (Math.pow(fz, 3) > eps) {
                zr = Math.pow(fz, 3);
            } else {
                zr = (116.0 * fz - 16) / k;
            }
            return new XYZ(refWhite[0] * xr, refWhite[1] * yr, refWhite[2] * zr, mIlluminate, mObserver);
        }

        public Lab toLab(Illuminate illuminate) {
            // Returns this unchanged when the illuminant already matches; otherwise it converts
            // via XYZ, adapts with Bradford and re-encodes, keeping the observer.
            return illuminate != mIlluminate ? toXYZ().toXYZ(illuminate).toLab() : this;
        }

        public RGB toRGB(RGBSpace space) {
            return toXYZ().toRGB(space);
        }

        public LCH toLCH() {
            // Chroma is the length of (a, b) and hue its angle, turned from radians into degrees
            // in the range -180..180 and then wrapped into 0..360.
            double c = Math.sqrt(a * a + b * b);
            double h = Math.atan2(b, a);
            // With a = b = 0, atan2 returns 0, so the else branch yields 360, which the wrap below
            // turns into 0.
            if (c > 0) {
                h = h/Math.PI*180;
            }else{
                h = 360-(Math.abs(h)/Math.PI*180);
            }
            //(-180 to 180 to 0-360)
            if (h < 0) {
                // Negative angles wrap upward; a = 0, b = -1 gives -90 and then 270.
                h = h + 360;
            }else if(h >= 360){
                h = h - 360;
            }
            return new LCH(L, c, h, mIlluminate, mObserver);
        }

        @Override
        public String toString() {
            return String.format("L:%.5f a:%.5f b:%.5f (%s %s)", L, a, b, mIlluminate
                    .toString(), mObserver.toString());
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeDouble(this.L);
            dest.writeDouble(this.a);
            dest.writeDouble(this.b);
            dest.writeInt(this.mIlluminate.ordinal());
            dest.writeInt(this.mObserver.ordinal());
        }

        public double[] toArray(){
            return new double[]{L, a, b};
        }
    }

    /**
     * Holds XYZ on a 0..100 scale, where Y of the reference white is about 100, tagged with the
     * illuminant and observer it is relative to.
     */
    public static class XYZ implements Parcelable {
        public static final Parcelable.Creator<XYZ> CREATOR = new Parcelable.Creator<XYZ>() {
            @Override
            public XYZ createFromParcel(Parcel source) {
                return new XYZ(source);
            }

            @Override
            public XYZ[] newArray(int size) {
                return new XYZ[size];
            }
        };
        private final Illuminate mIlluminate;
        private final double X;
        private final double Y;
        private final double Z;
        private final Observer mObserver;

        public XYZ(double x, double y, double z, Illuminate space, Observer observer) {
            X = x;
            Y = y;
            Z = z;
            mIlluminate = space;
            mObserver = observer;
        }

        private XYZ(Parcel in) {
            X = in.readDouble();
            Y = in.readDouble();
            Z = in.readDouble();
            mIlluminate = Illuminate.values()[in.readInt()];
            mObserver = Observer.values()[in.readInt()];
        }

        public XYZ(double[] xyz, Illuminate illuminate, Observer observer) {
            this(xyz[0], xyz[1], xyz[2], illuminate, observer);
        }

        public Illuminate getIlluminate() {
            return this.mIlluminate;
        }

        /**
         * Divides by 100, applies the XYZ-to-linear-sRGB matrix for this illuminant, then sRGB
         * companding. The result is not clamped to 0..1, so out-of-gamut colours keep raw values
         * until RGB clamps them.
         */
        public RGB toRGB(RGBSpace space) {

            double r = 0, g = 0, b = 0;

            double Xp = X / 100.0;
            double Yp = Y / 100.0;
            double Zp = Z / 100.0;

            // Only the inputs are clamped; the matrix can still produce negative linear values,
            // which then take the linear branch below.
            if (Xp < 0) Xp = 0;
            if (Yp < 0) Yp = 0;
            if (Zp < 0) Zp = 0;

            // Picks the inverse of the matrix RGB.toXYZ used for the same illuminant; the space
            // argument is only stored on the result.
            if (mIlluminate == Illuminate.D65) {
                r = Xp * 3.2406 - Yp * 1.5372 - 0.4986 * Zp;
                g = -Xp * 0.9689 + Yp * 1.8758 + 0.0415 * Zp;
                b = Xp * 0.0557 - Yp * 0.2040 + 1.0570 * Zp;
            } else if (mIlluminate == Illuminate.D50) {
                r = Xp * 3.1338561 - Yp * 1.6168667 - 0.4906146 * Zp;
                g = -Xp * 0.9787684 + Yp * 1.9161415 + 0.0334540 * Zp;
                b = Xp * 0.0719453 - Yp * 0.2289914 + 1.4052427 * Zp;
            }
            double[] rgb = new double[3];
            // Forward companding: up to 0.0031308 the curve is linear (times 12.92), otherwise
            // 1.055*v^(1/2.4) - 0.055; a linear 0.214 comes back as about 0.5.
            if (r <= 0.0031308) {
                rgb[0] = 12.92 * r;
            } else {
                rgb[0] = 1.055 * Math.pow(r, 1.0 / 2.4) - 0.055;
            }

            if (g <= 0.0031308) {
                rgb[1] = 12.92 * g;
            } else {
                rgb[1] = 1.055 * Math.pow(g, 1.0 / 2.4) - 0.055;
            }
            if (b <= 0.0031308) {
                rgb[2] = 12.92 * b;
            } else {
                rgb[2] = 1.055 * Math.pow(b, 1.0 / 2.4) - 0.055;
            }

            return new RGB(rgb, mIlluminate, mObserver, space);
        }

        public XYZ toXYZ(Illuminate illuminate) {
            XYZ xyz;
            // Returns this when the illuminant matches; otherwise adapts with Bradford and keeps
            // the observer.
            if (illuminate == mIlluminate) {
                xyz = this;
            } else {
                if (mIlluminate == Illuminate.D50 && illuminate == Illuminate.D65) {
                    double[] xyz_npval = adaptation(this, illuminate, mObserver);
                    xyz = new XYZ(xyz_npval[0], xyz_npval[1], xyz_npval[2], illuminate, mObserver);
                } else {
                    double[] xyz_npval = adaptation(this, illuminate, mObserver);
                    xyz = new XYZ(xyz_npval[0], xyz_npval[1], xyz_npval[2], illuminate, mObserver);
                }

            }
            return xyz;
        }

        /**
         * toLab method for encoding XYZ colors in the L*a*b* space
         *
         * @return a Lab color object
         */
        public Lab toLab() {
            // Divides by 100 times the white point so each ratio is 1 at white, applies the CIE f
            // function, and forms L, a and b from the differences of f values.
            double eps = 216.0 / 24389.0;
            double k = 24389.0 / 27.0;

            // w are the tristimulus values of the reference white point
            double[] w = getWhitePointReference(mObserver, mIlluminate);
            double xr = X / (100 * w[0]);
            double yr = Y / (100 * w[1]);
            double zr = Z / (100 * w[2]);

            // next calculate the f(n) for each value in xyz [xr, yr, zr]
            double fx;
            // Above eps f is a cube root (the 0.333333333333 exponent approximates 1/3); below it
            // the linear segment keeps f finite near zero, so yr = 0 gives fy = 16/116 and L = 0.
            if (xr > eps) {
                fx = Math.pow(xr, 0.333333333333);
            } else {
                fx = (k * xr + 16.0) / 116.0;
            }
            double fy;
            if (yr > eps) {
                fy = Math.pow(yr, 0.333333333333);
            } else {
                fy = (k * yr + 16.0) / 116.0;
            }
            double fz;
            if (zr > eps) {
                fz = Math.pow(zr, 0.333333333333);
            } else {
                fz = (k * zr + 16.0) / 116.0;
            }

            // calculate lab
            double l = (116.0 * fy) - 16.0;
            double a = 500.0 * (fx - fy);
            double b = 200.0 * (fy - fz);

            // Reference white input gives L = 100 and a = b = 0, because fx = fy = fz = 1.
            return new Lab(l, a, b, mIlluminate, mObserver);

        }

        @Override
        public int hashCode() {
            // Sums hash codes of the same fields that equals compares.
            int val = ((Double) X).hashCode();
            val += ((Double) Y).hashCode();
            val += ((Double) Z).hashCode();
            val += mIlluminate.hashCode();
            val += mObserver.hashCode();
            return val;
        }

        @Override
        public String toString() {
            return String.format("XYZ: %.3f, %.3f, %.3f", X, Y, Z);
        }

        @Override
        public boolean equals(Object o) {
            boolean ret = false;
            // Components are compared with ==, so two colours that differ only by rounding in the
            // last bits are not equal.
            if (o instanceof XYZ) {
                XYZ xyz = (XYZ) o;
                if (xyz.X == X && xyz.Y == Y && xyz.Z == Z && xyz.mIlluminate == mIlluminate && xyz.mObserver == mObserver) {
                    ret = true;
                }
            }
            return ret;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeDouble(this.X);
            dest.writeDouble(this.Y);
            dest.writeDouble(this.Z);
            dest.writeInt(this.mIlluminate.ordinal());
            dest.writeInt(this.mObserver.ordinal());
        }
    }

    /**
     * Lightness, Chroma, Hue space color container
     */
    public static class LCH implements Parcelable {
        /**
         * Holds lightness, chroma and hue in degrees; Lab.toLCH keeps the hue within 0..360 and
         * chroma non-negative.
         */
        public static final Parcelable.Creator<LCH> CREATOR = new Parcelable.Creator<LCH>() {
            @Override
            public LCH createFromParcel(Parcel source) {
                return new LCH(source);
            }

            @Override
            public LCH[] newArray(int size) {
                return new LCH[size];
            }
        };
        private final double L;
        private final double c;
        private final double h;
        private final Illuminate referenceIlluminate;
        private final Observer mObserver;

        public LCH(double l, double c, double h, Illuminate referenceIlluminate, Observer observer) {
            L = l;
            this.c = c;
            this.h = h;
            this.referenceIlluminate = referenceIlluminate;
            mObserver = observer;
        }

        /**
         * Reads in the order writeToParcel writes: three doubles, then illuminant and observer
         * ordinals.
         */
        private LCH(Parcel in) {
            L = in.readDouble();
            c = in.readDouble();
            h = in.readDouble();
            referenceIlluminate = Illuminate.values()[in.readInt()];
            mObserver = Observer.values()[in.readInt()];
        }

        public double getLightness() {
            return L;
        }

        public double getChroma() {
            return c;
        }

        public double getHue() {
            return h;
        }

        @Override
        public String toString() {
            return String.format("L: %.2f, c:%.2f, h:%.2f", L, c, h);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeDouble(this.L);
            dest.writeDouble(this.c);
            dest.writeDouble(this.h);
            dest.writeInt(this.referenceIlluminate.ordinal());
            dest.writeInt(this.mObserver.ordinal());
        }
    }
}
