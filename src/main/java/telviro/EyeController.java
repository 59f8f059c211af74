/*
 * Receives the float values, eye choice, reset and finish calls that UdpCommandHandler issues.
 */
package telviro;

public interface EyeController {

    void setHPitch(float value);

    void setVPitch(float value);

    void setShift(float value);

    void setMirrorDistance(float distance);

    void setRefLrDistLength(float length);

    void setEye(Eye eye);

    void finish();

    void reset();

}
