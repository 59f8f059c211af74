// Stand-in for Filament's Camera (com.google.android.filament), which no registry serves. Filament is a GPU renderer this
// host cannot run: Engine.create refuses, so nothing below is ever driven; a camera.
package com.google.android.filament;

public class Camera {
    public enum Fov { VERTICAL, HORIZONTAL }

    public void setExposure(float aperture, float shutterSpeed, float sensitivity) { }
    public void setProjection(double fovInDegrees, double aspect, double near, double far, Fov direction) { }
    public void lookAt(double eyeX, double eyeY, double eyeZ, double centerX, double centerY, double centerZ,
                       double upX, double upY, double upZ) { }
}
