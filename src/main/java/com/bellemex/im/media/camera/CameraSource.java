/*
 * Value type for one camera. Its id is built as provider, a colon, then deviceId: provider
 * "system" with device "1" gives "system:1". Equality compares id, facing, transport, rotation and
 * label.
 */
package com.bellemex.im.media.camera;

import java.util.Objects;

/** One camera a provider offers; {@link #id} is unique across providers. */
public final class CameraSource {

    public enum Facing { FRONT, BACK, EXTERNAL, UNKNOWN }

    public enum Transport { SYSTEM }

    /** Name of the provider that owns the device, e.g. "system". */
    public final String provider;
    public final String id;
    /** The provider's own device id. */
    public final String deviceId;
    public final String label;
    public final Facing facing;
    public final Transport transport;
    /**
     * Stored as given; no range is checked.
     */
    public final int rotationDegrees;

    public CameraSource(String provider, String deviceId, String label, Facing facing,
                        Transport transport, int rotationDegrees) {
        this.provider = provider;
        this.id = provider + ":" + deviceId;
        this.deviceId = deviceId;
        this.label = label;
        this.facing = facing;
        this.transport = transport;
        this.rotationDegrees = rotationDegrees;
    }

    public boolean isFront() {
        return facing == Facing.FRONT;
    }

    public boolean isExternal() {
        return facing == Facing.EXTERNAL;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CameraSource)) return false;
        CameraSource s = (CameraSource) o;
        // provider and deviceId are not compared separately, because both are already part of id.
        return id.equals(s.id) && facing == s.facing && transport == s.transport
                && rotationDegrees == s.rotationDegrees && Objects.equals(label, s.label);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, facing, transport, rotationDegrees, label);
    }
}
