package com.ixlavio.himax;

/**
 * One eye packet of the USB tracker: packet type, sub-header and both eyes' raw x, y, z.
 */
public final class RawEyeFrame {
    public int packetType;
    public int header;
    public float leftX, leftY, leftZ;
    public float rightX, rightY, rightZ;
}
