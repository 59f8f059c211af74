package com.ixlavio.Eyetracking;

/**
 * What GazePredictor.predict produced: nothing, the latest sample, or a prediction.
 */
public enum PredictionResult {
    NONE, LATEST, PREDICTED
}
