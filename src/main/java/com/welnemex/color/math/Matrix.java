/*
 * Plain double-array routines for small matrix work. They cover matrix–vector and matrix–matrix
 * products, transposing, inverting in place, copying a top-left block, and building an n×3 matrix
 * from calibration items' red, green and blue senses. Matrices are arrays of rows that are assumed
 * to be equally long. Results are new arrays, except for invert, which overwrites its argument.
 */
package com.welnemex.color.math;

import com.welnemex.color.CalibrationItem;

import java.util.List;

/**
 * Small dense matrix helpers for the colour maths.
 */
public final class Matrix {

    private Matrix() {
    }

    /**
     * Each entry is the dot product of one row of a with v; dot reads as many entries of v as the
     * row has.
     */
    public static double[] multiply(double[][] a, double[] v) {
        double[] r = new double[a.length];
        for (int i = 0; i < a.length; i++) {
            r[i] = dot(a[i], v);
        }
        return r;
    }

    public static double[][] multiply(double[][] a, double[][] b) {
        // The inner dimension comes from b's row count, so each row of a must be at least that
        // long; an empty b fails at b[0].
        int n = b.length, cols = b[0].length;
        double[][] r = new double[a.length][cols];
        for (int i = 0; i < a.length; i++) {
            for (int j = 0; j < cols; j++) {
                double sum = 0;
                for (int k = 0; k < n; k++) {
                    sum += a[i][k] * b[k][j];
                }
                r[i][j] = sum;
            }
        }
        return r;
    }

    public static double[][] transpose(double[][] m) {
        double[][] r = new double[m[0].length][m.length];
        for (int i = 0; i < m.length; i++) {
            for (int j = 0; j < m[0].length; j++) {
                r[j][i] = m[i][j];
            }
        }
        return r;
    }

    /**
     * Inverts a square matrix in place by Gauss-Jordan elimination with partial pivoting.
     */
    public static void invert(double[][] m) {
        int n = m.length;
        // The working matrix is [m | I]. Once the left half has been reduced to the identity, the
        // right half holds the inverse.
        double[][] a = new double[n][2 * n];
        for (int i = 0; i < n; i++) {
            System.arraycopy(m[i], 0, a[i], 0, n);
            a[i][n + i] = 1;
        }
        for (int c = 0; c < n; c++) {
            // Pivoting on the row with the largest magnitude in this column limits rounding error.
            // If even that entry is exactly zero, the column cannot be cleared and the matrix is
            // singular.
            int p = c;
            for (int r = c + 1; r < n; r++) {
                if (Math.abs(a[r][c]) > Math.abs(a[p][c])) {
                    p = r;
                }
            }
            if (a[p][c] == 0) {
                throw new ArithmeticException("Singular matrix");
            }
            // Swapping row references is enough, because a is a private working copy.
            double[] t = a[c]; a[c] = a[p]; a[p] = t;
            double pivot = a[c][c];
            for (int j = 0; j < 2 * n; j++) {
                a[c][j] /= pivot;
            }
            for (int r = 0; r < n; r++) {
                // Rows that already have a zero in this column are skipped; subtracting zero times
                // the pivot row would change nothing.
                if (r != c && a[r][c] != 0) {
                    double f = a[r][c];
                    for (int j = 0; j < 2 * n; j++) {
                        a[r][j] -= f * a[c][j];
                    }
                }
            }
        }
        // m is written only after elimination succeeds, so a singular input throws and leaves m
        // untouched.
        for (int i = 0; i < n; i++) {
            System.arraycopy(a[i], n, m[i], 0, n);
        }
    }

    public static double[][] copy(double[][] m) {
        return copy(m, m.length, m[0].length);
    }

    /**
     * The top-left rows×cols block of m; m must have at least that many rows.
     */
    public static double[][] copy(double[][] m, int rows, int cols) {
        double[][] r = new double[rows][cols];
        for (int i = 0; i < rows; i++) {
            System.arraycopy(m[i], 0, r[i], 0, cols);
        }
        return r;
    }

    /**
     * An n×3 matrix whose row i holds the red, green and blue sense of items[i].
     */
    public static double[][] toMatrix(List<CalibrationItem> items, int n) {
        double[][] r = new double[n][3];
        for (int i = 0; i < n; i++) {
            CalibrationItem item = items.get(i);
            r[i][0] = item.getRedSense();
            r[i][1] = item.getGreenSense();
            r[i][2] = item.getBlueSense();
        }
        return r;
    }

    public static double dot(double[] a, double[] b) {
        double sum = 0;
        for (int k = 0; k < a.length; k++) {
            sum += a[k] * b[k];
        }
        return sum;
    }
}
