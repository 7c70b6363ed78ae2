// Stand-in for the host (Mojang blaze3d), not part of the mod: the stack of drawing transforms.
// Only the screen plane matters here, so each entry is a 2D AffineTransform and z is dropped.
package com.mojang.blaze3d.vertex;

import java.awt.geom.AffineTransform;
import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public class PoseStack {
    private final Deque<AffineTransform> poses = new ArrayDeque<>();

    public PoseStack() {
        poses.push(new AffineTransform());
    }

    /** pushPose: later changes apply to a copy until the matching popPose. */
    public void m_85836_() {
        poses.push(new AffineTransform(poses.peek()));
    }

    /** popPose */
    public void m_85849_() {
        if (poses.size() == 1) {
            throw new IllegalStateException("popPose without a matching pushPose");
        }
        poses.pop();
    }

    /** translate (z only orders layers in the game; drawing order does that here) */
    public void m_252880_(float x, float y, float z) {
        poses.peek().translate(x, y);
    }

    /** scale */
    public void m_85841_(float x, float y, float z) {
        poses.peek().scale(x, y);
    }

    /** mulPose: the quaternion's turn within the screen plane, taken from where it sends +x. */
    public void m_252781_(Quaternionf rotation) {
        Vector3f rotatedX = rotation.transform(new Vector3f(1f, 0f, 0f));
        poses.peek().rotate(Math.atan2(rotatedX.y, rotatedX.x));
    }

    /** Stand-in only: a copy of the current transform, from pose space to screen space. */
    public AffineTransform transform() {
        return new AffineTransform(poses.peek());
    }
}
