/*
 * Stand-in for MediaPipe's Delegate (MediaPipe can't be had here).
 */
package com.google.mediapipe.tasks.core;

public enum Delegate {
    CPU,
    GPU
}
