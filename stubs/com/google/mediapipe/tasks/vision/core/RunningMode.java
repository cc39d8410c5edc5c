/*
 * Stand-in for MediaPipe's RunningMode (MediaPipe can't be had here).
 */
package com.google.mediapipe.tasks.vision.core;

public enum RunningMode {
    LIVE_STREAM
}
