// Stand-in for Mobile Vision's face detector. Its model comes from Google Play services, which
// no host here has, so, like the real detector without its model, it reports that it is not
// operational and finds no faces.
package com.google.android.gms.vision.face;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;

public class FaceDetector {
    private FaceDetector() {
    }

    public boolean isOperational() {
        return false;
    }

    public SparseArray<Face> detect(Frame frame) {
        return new SparseArray<>();
    }

    public static class Builder {
        public Builder(Context context) {
        }

        public Builder setTrackingEnabled(boolean tracking) {
            // The setting is dropped, while the library's detector would track faces across
            // frames.
            return this;
        }

        public FaceDetector build() {
            return new FaceDetector();
        }
    }
}
