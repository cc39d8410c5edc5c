/*
 * Stand-in for MediaPipe's NormalizedLandmark (MediaPipe can't be had here): x and y as fractions
 * of the image's width and height.
 */
package com.google.mediapipe.tasks.components.containers;

import java.util.Optional;

public final class NormalizedLandmark {

    private final float x;
    private final float y;
    private final float z;
    private final Optional<Float> visibility;
    private final Optional<Float> presence;

    public NormalizedLandmark(float x, float y, float z, float visibility, float presence) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.visibility = Optional.of(visibility);
        this.presence = Optional.of(presence);
    }

    public float x() {
        return x;
    }

    public float y() {
        return y;
    }

    public float z() {
        return z;
    }

    public Optional<Float> visibility() {
        return visibility;
    }

    public Optional<Float> presence() {
        return presence;
    }
}
