/*
 * Corrects a Lab colour using a table of reference colours, each row carrying its own L, a and b
 * offsets. applyLookupTable asks searchLUT_DeltaEs to score every row against the input with
 * CIE2000. fitDeltaE keeps the five lowest scores in ascending order. The method then takes the
 * closest row's offset, makes no change, or takes an inverse-distance average of five rows. Row
 * positions returned by the search index back into the same list, so the list must not be
 * reordered between the two steps.
 */
package com.welnemex.color.math;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.welnemex.color.comparison.CIE2000;

import java.util.ArrayList;

@Deprecated
public class NearestNeighbor {

    /**
     * lab is indexed 0..2 as L, a, b, and the result is a new three-element array; the caller's
     * array is not written.
     */
    public static double[] applyLookupTable(ArrayList<LookupTableItem> lookupTable, double[] lab){
        double[] bestDeltaEs = new double[5];
        int[] bestDeltaEsIndeces = new int[5];

        searchLUT_DeltaEs(lab, bestDeltaEs, bestDeltaEsIndeces, lookupTable);

        double opL;
        double opa;
        double opb;

        // Below 0.5 the closest row alone sets the offset; for example, lab L 50 with a row dL of
        // 2 gives 48.
        if (bestDeltaEs[0] < 0.5) {
            final int position = bestDeltaEsIndeces[0];
            LookupTableItem rowItem = lookupTable.get(position);
            opL = lab[0] - rowItem.deltaL;
            opa = lab[1] - rowItem.deltaA;
            opb = lab[2] - rowItem.deltaB;
        } else if (bestDeltaEs[0] > 10) {
            opL = lab[0];
            opa = lab[1];
            opb = lab[2];
        } else {
            // With fewer than five rows, unfilled slots keep index 0 and score 100, so row 0 joins
            // the average with weight 0.01.
            LookupTableItem bestMatch = lookupTable.get(bestDeltaEsIndeces[0]);
            LookupTableItem match2 = lookupTable.get(bestDeltaEsIndeces[1]);
            LookupTableItem match3 = lookupTable.get(bestDeltaEsIndeces[2]);
            LookupTableItem match4 = lookupTable.get(bestDeltaEsIndeces[3]);
            LookupTableItem match5 = lookupTable.get(bestDeltaEsIndeces[4]);

            // Each weight is the inverse of the distance. This branch runs only when the smallest
            // score is at least 0.5, and the scores are ascending, so no divisor is 0. For
            // example, scores 1 and 2 give weights 1 and 0.5, so the nearer row counts twice as
            // much.
            double weight0 = (1.0 / bestDeltaEs[0]);
            double weight1 = (1.0 / bestDeltaEs[1]);
            double weight2 = (1.0 / bestDeltaEs[2]);
            double weight3 = (1.0 / bestDeltaEs[3]);
            double weight4 = (1.0 / bestDeltaEs[4]);

            opL = lab[0] - ( (bestMatch.deltaL * weight0) + (match2.deltaL * weight1) + (match3.deltaL * weight2) + (match4.deltaL * weight3) + (match5.deltaL * weight4)) / (weight0 + weight1 + weight2 + weight3 + weight4);
            opa = lab[1] - ( (bestMatch.deltaA * weight0) + (match2.deltaA * weight1) + (match3.deltaA * weight2) + (match4.deltaA * weight3) + (match5.deltaA * weight4)) / (weight0 + weight1 + weight2 + weight3 + weight4);
            opb = lab[2] - ( (bestMatch.deltaB * weight0) + (match2.deltaB * weight1) + (match3.deltaB * weight2) + (match4.deltaB * weight3) + (match5.deltaB * weight4)) / (weight0 + weight1 + weight2 + weight3 + weight4);

        }

        return new double[]{opL, opa, opb};
    }

    private static void searchLUT_DeltaEs(double[] lab, double[] dEs, int[] indeces, ArrayList<LookupTableItem> lookupTable){
        // Starting every slot at 100 means only rows scoring under 100 can enter the list.
        double[] bestDeltaEs = new double[]{100, 100, 100, 100, 100};
        int[] bestDeltaEsIndeces = new int[5];
        CIE2000 deltaE2000 = new CIE2000();
        int j = 0;

        for(LookupTableItem rowItem : lookupTable) {
            double deltaE = deltaE2000.compare(lab[0], lab[1], lab[2], rowItem.L, rowItem.a, rowItem.b);

            fitDeltaE(bestDeltaEs, bestDeltaEsIndeces, j, deltaE);

            j++;
        }

        // Copying into the caller's arrays is how the results leave this void method.
        for(int i = 0; i < 5; ++i){
            dEs[i] = bestDeltaEs[i];
            indeces[i] = bestDeltaEsIndeces[i];
        }
    }

    private static void fitDeltaE(double[] bestDeltaEs, int[] bestDeltaEsIndeces, int j, double newDeltaE){
        // Inserts into a sorted list of five: the new score takes the first slot it beats, the
        // slots below shift down by one, and the old fifth is dropped. Comparisons are strict, so
        // a tie goes after the existing equal score.
        if(newDeltaE < bestDeltaEs[0]) {
            bestDeltaEs[4] = bestDeltaEs[3];
            bestDeltaEs[3] = bestDeltaEs[2];
            bestDeltaEs[2] = bestDeltaEs[1];
            bestDeltaEs[1] = bestDeltaEs[0];
            bestDeltaEs[0] = newDeltaE;
            bestDeltaEsIndeces[4] = bestDeltaEsIndeces[3];
            bestDeltaEsIndeces[3] = bestDeltaEsIndeces[2];
            bestDeltaEsIndeces[2] = bestDeltaEsIndeces[1];
            bestDeltaEsIndeces[1] = bestDeltaEsIndeces[0];
            bestDeltaEsIndeces[0] = j;
        }else if(newDeltaE < bestDeltaEs[1]){
            bestDeltaEs[4] = bestDeltaEs[3];
            bestDeltaEs[3] = bestDeltaEs[2];
            bestDeltaEs[2] = bestDeltaEs[1];
            bestDeltaEs[1] = newDeltaE;
            bestDeltaEsIndeces[4] = bestDeltaEsIndeces[3];
            bestDeltaEsIndeces[3] = bestDeltaEsIndeces[2];
            bestDeltaEsIndeces[2] = bestDeltaEsIndeces[1];
            bestDeltaEsIndeces[1] = j;
        }else if(newDeltaE < bestDeltaEs[2]){
            bestDeltaEs[4] = bestDeltaEs[3];
            bestDeltaEs[3] = bestDeltaEs[2];
            bestDeltaEs[2] = newDeltaE;
            bestDeltaEsIndeces[4] = bestDeltaEsIndeces[3];
            bestDeltaEsIndeces[3] = bestDeltaEsIndeces[2];
            bestDeltaEsIndeces[2] = j;
        }else if(newDeltaE < bestDeltaEs[3]){
            bestDeltaEs[4] = bestDeltaEs[3];
            bestDeltaEs[3] = newDeltaE;
            bestDeltaEsIndeces[4] = bestDeltaEsIndeces[3];
            bestDeltaEsIndeces[3] = j;
        }else if(newDeltaE < bestDeltaEs[4]){
            bestDeltaEs[4] = newDeltaE;
            bestDeltaEsIndeces[4] = j;
        }
    }


    @Deprecated
    public static class LookupTableItem {
        /**
         * The offsets are read from the JSON keys dL, da and db. A row lacking any of these keys
         * leaves that Float null, and arithmetic on it throws NullPointerException on unboxing.
         */
        @Expose private Float L; @Expose private Float a; @Expose private Float b;  // L a b
        @Expose @SerializedName("dL") private Float deltaL; @Expose @SerializedName("da") private Float deltaA; @Expose @SerializedName("db") private Float deltaB;
    }

}
