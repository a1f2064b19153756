/*
 * Holds feed-forward network parameters loaded through Gson-exposed fields and runs them on an
 * input vector. The public predict chooses the network by observer, using the 10-degree or
 * 2-degree sub network. The private static predict pushes the input through each layer after the
 * first, applying applyTransferFunction to each node. shape and layerTypes include the input
 * layer, while biasWeights and weights have one entry per later layer.
 */
package com.welnemex.color.math;

import com.google.gson.annotations.Expose;
import com.welnemex.color.ColorConverter;

import java.util.ArrayList;
import java.util.List;

/**
 * Feed-forward neural network data and prediction.
 */
public class NeuralNetworkData {

    /*
     * 2D List for the biases and shape for single dimension.
     * 3D list for Weights, which is a 2D list of Vectors stored as arrays.
     */
    @Expose private List<List<Double>> biasWeights = new ArrayList<>();
    @Expose private List<Integer> shape = new ArrayList<>();
    @Expose private List<String> layerTypes = new ArrayList<>();
    /**
     * weights.get(k).get(j) is the incoming weight vector of node j in layer k+1, so its length
     * must match the previous layer's size.
     */
    @Expose private List<List<double[]>> weights = new ArrayList<>();

    // Optional sub networks per observer angle.
    @Expose private NeuralNetworkData degree_order_2;
    @Expose private NeuralNetworkData degree_order_10;

    // This is the main predict function.
    private static double[] predict(NeuralNetworkData ann, double[] input){
        double[] output = null;
        // Propagate layer by layer through the network
        for (int currLevel = 1; currLevel < ann.layerTypes.size(); ++currLevel) {

            List<Double> bias = ann.biasWeights.get(currLevel-1);
            List<double[]> weights = ann.weights.get(currLevel-1);
            int nodes = ann.shape.get(currLevel);
            String layerType = ann.layerTypes.get(currLevel);
            output = new double[nodes];

            for(int j = 0; j < nodes; ++j) {
                double transIn = Matrix.dot(weights.get(j), input) + bias.get(j);
                output[j] = ann.applyTransferFunction(layerType, transIn, false);
            }

            input = output;
        }

        return output;
    }

    public double[] predict(double[] input, ColorConverter.Observer observer){

        double[] output = null;
        switch (observer){
            case TEN_DEGREE:
                // Falls back to the top-level network when no 10-degree sub network is present.
                if(degree_order_10 == null)
                    output = predict(this, input);
                else
                    output = predict(degree_order_10, input);
                break;
            // Every other observer needs the 2-degree sub network; without it the result is null.
            default:
                if(degree_order_2 == null)
                    break;
                output = predict(degree_order_2, input);
                break;

        }

        return output;
    }

    private double applyTransferFunction(String layerType, double input, boolean useDerivative) {
        // An unrecognised layer type leaves the value unchanged, the same as LinearLayer.
        switch (layerType) {
            case "TanhLayer": input = Math.tanh(input);
                break;
            case "SigmoidLayer": input = 1.0 / (1.0+Math.exp(-input));
                break;
            case "LinearLayer": break;
            case "GaussianLayer": input = Math.exp(-input * input);
                break;
        }

        return input;
    }
}
