// Stand-in for Mobile Vision's detected face (the detector stand-in finds none).
package com.google.android.gms.vision.face;

import android.graphics.PointF;

/**
 * Mobile Vision's Face also reports landmarks; this keeps only position, size.
 */
public class Face {
    private final PointF position;
    private final float width;
    private final float height;

    Face(PointF position, float width, float height) {
        this.position = position;
        this.width = width;
        this.height = height;
    }

    public PointF getPosition() {
        return position;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }
}
