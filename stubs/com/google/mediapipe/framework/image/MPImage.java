/*
 * Stand-in for MediaPipe's MPImage (MediaPipe can't be had here): an image backed by a bitmap.
 */
package com.google.mediapipe.framework.image;

import android.graphics.Bitmap;

public final class MPImage {

    public final Bitmap bitmap;

    MPImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
