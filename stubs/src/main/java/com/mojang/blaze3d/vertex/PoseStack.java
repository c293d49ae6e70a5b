// Stand-in for the game's PoseStack: pushes, pops and translates the frame's Java2D transform.
package com.mojang.blaze3d.vertex;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.util.ArrayDeque;
import java.util.Deque;

public class PoseStack {
    private final Graphics2D graphics;
    private final Deque<AffineTransform> saved = new ArrayDeque<>();

    public PoseStack(Graphics2D graphics) {
        this.graphics = graphics;
    }

    public void pushPose() {
        saved.push(graphics.getTransform());
    }

    public void popPose() {
        graphics.setTransform(saved.pop());
    }

    /** z only orders depth in the game; a flat picture draws in call order, so it is dropped. */
    public void translate(double x, double y, double z) {
        graphics.translate(x, y);
    }
}
