/*
 * Stand-in for MediaPipe's PoseLandmarker (MediaPipe and its pose model can't be had here). It
 * estimates no pose: it hands the listener one pose of 33 landmarks, all at the centre of the
 * image's bright pixels (luma over 128), or no pose when no pixel is bright.
 */
package com.google.mediapipe.tasks.vision.poselandmarker;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.mediapipe.framework.image.MPImage;
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark;
import com.google.mediapipe.tasks.core.BaseOptions;
import com.google.mediapipe.tasks.vision.core.RunningMode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class PoseLandmarker {

    private static final int LANDMARK_COUNT = 33;

    private final PoseLandmarkerOptions options;

    private PoseLandmarker(PoseLandmarkerOptions options) {
        this.options = options;
    }

    /** Fails when the model file can't be read. */
    public static PoseLandmarker createFromOptions(Context context, PoseLandmarkerOptions options) {
        String path = options.baseOptions.modelAssetPath;
        // This stub reads the model path as a file on disk, whereas MediaPipe takes it as a path
        // to an asset stored in the app.
        if (path == null || !new File(path).canRead()) {
            throw new IllegalArgumentException("Unable to read the model file: " + path);
        }
        return new PoseLandmarker(options);
    }

    /** Detects on the calling thread and hands the result to the listener there. */
    public void detectAsync(MPImage image, long timestampMs) {
        // The timestamp is ignored here, whereas MediaPipe rejects a timestamp that does not
        // increase from the previous call.
        Bitmap bitmap = image.bitmap;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        long sumX = 0;
        long sumY = 0;
        long count = 0;
        for (int i = 0; i < pixels.length; i++) {
            int argb = pixels[i];
            int luma = (299 * ((argb >> 16) & 0xFF) + 587 * ((argb >> 8) & 0xFF) + 114 * (argb & 0xFF)) / 1000;
            if (luma > 128) {
                sumX += i % width;
                sumY += i / width;
                count++;
            }
        }
        List<List<NormalizedLandmark>> poses = new ArrayList<>();
        if (count > 0 && options.numPoses > 0) {
            float x = ((float) sumX / count + 0.5f) / width;
            float y = ((float) sumY / count + 0.5f) / height;
            List<NormalizedLandmark> pose = new ArrayList<>();
            for (int i = 0; i < LANDMARK_COUNT; i++) {
                pose.add(new NormalizedLandmark(x, y, 0f, 1f, 1f));
            }
            poses.add(pose);
        }
        options.resultListener.run(new PoseLandmarkerResult(poses), image);
    }

    /**
     * Empty here, whereas MediaPipe's close releases the task's native resources.
     */
    public void close() {
    }

    public interface ResultListener {
        void run(PoseLandmarkerResult result, MPImage input);
    }

    public static final class PoseLandmarkerOptions {

        final BaseOptions baseOptions;
        final int numPoses;
        final ResultListener resultListener;

        private PoseLandmarkerOptions(Builder builder) {
            this.baseOptions = builder.baseOptions;
            this.numPoses = builder.numPoses;
            this.resultListener = builder.resultListener;
        }

        public static Builder builder() {
            return new Builder();
        }

        public static final class Builder {

            private BaseOptions baseOptions;
            private int numPoses = 1;
            private ResultListener resultListener;

            public Builder setBaseOptions(BaseOptions baseOptions) {
                this.baseOptions = baseOptions;
                return this;
            }

            /** LIVE_STREAM, the only mode offered, hands each result to the listener. */
            public Builder setRunningMode(RunningMode runningMode) {
                return this;
            }

            public Builder setNumPoses(int numPoses) {
                this.numPoses = numPoses;
                return this;
            }

            public Builder setResultListener(ResultListener resultListener) {
                this.resultListener = resultListener;
                return this;
            }

            public PoseLandmarkerOptions build() {
                return new PoseLandmarkerOptions(this);
            }
        }
    }
}
