// Stand-in for RootEncoder's CameraHelper (com.pedro.encoder.input.video), which no registry serves.
package com.pedro.encoder.input.video;

public class CameraHelper {
    public enum Facing { BACK, FRONT }
}
