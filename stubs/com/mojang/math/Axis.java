// Stand-in for the host (Mojang), not part of the mod: a rotation axis that makes quaternions.
package com.mojang.math;

import org.joml.Quaternionf;

@FunctionalInterface
public interface Axis {
    /** ZP: the positive Z axis; on the screen a positive angle turns +x towards +y. */
    Axis f_252403_ = radians -> new Quaternionf().rotationZ(radians);

    /** Stand-in only: the rotation by this many radians about the axis. */
    Quaternionf rotation(float radians);

    /** rotationDegrees */
    default Quaternionf m_252977_(float degrees) {
        return rotation((float) Math.toRadians(degrees));
    }
}
