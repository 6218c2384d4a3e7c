// Stand-in for Mobile Vision's frame: holds the bitmap handed to the face detector.
package com.google.android.gms.vision;

import android.graphics.Bitmap;

public class Frame {
    private Bitmap bitmap;

    public static class Builder {
        private final Frame frame = new Frame();

        public Builder setBitmap(Bitmap bitmap) {
            frame.bitmap = bitmap;
            return this;
        }

        public Frame build() {
            // Unlike Mobile Vision's builder, build does not check for a missing bitmap, so a
            // frame without one is still returned.
            return frame;
        }
    }
}
