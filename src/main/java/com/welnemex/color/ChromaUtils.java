/*
 * Gson helpers that read a device's calibration reference colours and its adjustment data, a
 * neural network or a lookup table, from JSON strings.
 */
package com.welnemex.color;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.welnemex.color.math.NearestNeighbor;
import com.welnemex.color.math.NeuralNetworkData;
import com.welnemex.color.model.InternalChromaDeviceMessage.ChromaDevice;

public class ChromaUtils {

    /**
     * Reads the "xyz_d50" array as one row per reference colour with three columns, in the given
     * order, and does no transposing. A row with more than three values throws
     * ArrayIndexOutOfBoundsException; a row with fewer leaves zeros.
     */
    public static double[][] getColorReferenceMatrixTranspose(ChromaDevice.ChromaCalibration calibration) {
        Gson gson = new Gson();
        JsonArray array = gson.fromJson(calibration.getCalColorSetReferenceDataJson(), JsonObject.class).getAsJsonArray("xyz_d50");

        double[][] references_matrix = new double[array.size()][3];

        for (int i = 0; i < array.size(); i++) {
            JsonArray row = array.get(i).getAsJsonArray();
            for (int j = 0; j < row.size(); j++) {
                references_matrix[i][j] = row.get(j).getAsDouble();
            }
        }
        return references_matrix;
    }


    /**
     * Any parse exception yields null, so callers must handle a missing network.
     */
    public static NeuralNetworkData getNeuralNetwork(ChromaDevice.AdjustmentMethod method) {
        String json = method.getAdjustmentMethodData();
        NeuralNetworkData data = null;
        try {
            data = (new Gson()).fromJson(json, NeuralNetworkData.class);
        } catch (Exception e) {
            data = null;
        }
        return data;
    }

    /**
     * As in getNeuralNetwork, a failed parse is swallowed and null is returned.
     */
    public static NearestNeighbor.LookupTableItem getLookupTable(ChromaDevice.AdjustmentMethod method) {
        String json = method.getAdjustmentMethodData();
        NearestNeighbor.LookupTableItem item = null;
        try {
            item = new Gson().fromJson(json, new TypeToken<NearestNeighbor.LookupTableItem>() {
            }.getType());
        } catch (Exception e) {
        }

        return item;
    }

}
