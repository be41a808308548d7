/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package com.mojang.math;

import org.joml.Quaternionf;

/** A rotation axis: turns an angle about it into a quaternion. */
@FunctionalInterface
public interface Axis {
    Axis XP = radians -> new Quaternionf().rotationX(radians);
    Axis YP = radians -> new Quaternionf().rotationY(radians);
    Axis ZP = radians -> new Quaternionf().rotationZ(radians);

    Quaternionf rotation(float radians);

    default Quaternionf rotationDegrees(float degrees) {
        return this.rotation((float) Math.toRadians(degrees));
    }
}
