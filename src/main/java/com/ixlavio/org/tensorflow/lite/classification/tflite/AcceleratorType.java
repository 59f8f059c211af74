/*
 * Accelerator kinds that the NPU classifier ranks and uses as keys for its delegate map.
 */
package com.ixlavio.org.tensorflow.lite.classification.tflite;

public enum AcceleratorType {
    GPUv2,QNN_NPU
}
