/*
 * Stand-in for MediaPipe's BaseOptions (MediaPipe can't be had here): the model file and the
 * delegate that runs it.
 */
package com.google.mediapipe.tasks.core;

public final class BaseOptions {

    public final Delegate delegate;

    /**
     * These are public fields here, whereas MediaPipe's BaseOptions offers accessor methods, and
     * its modelAssetPath() returns an Optional.
     */
    public final String modelAssetPath;

    private BaseOptions(Builder builder) {
        this.delegate = builder.delegate;
        this.modelAssetPath = builder.modelAssetPath;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {

        private Delegate delegate = Delegate.CPU;

        private String modelAssetPath;

        public Builder setDelegate(Delegate delegate) {
            this.delegate = delegate;
            return this;
        }

        public Builder setModelAssetPath(String modelAssetPath) {
            this.modelAssetPath = modelAssetPath;
            return this;
        }

        public BaseOptions build() {
            return new BaseOptions(this);
        }
    }
}
