/*
 * Serves a Flutter method channel named "pose_video_extractor" that reads a video file's metadata
 * and turns encoded image bytes into a square RGBA buffer. Companion.register installs one handler
 * instance, and onMethodCall dispatches by method name. Arguments are checked on the calling
 * thread, and the slow work is handed to a new Thread. Each worker posts its success or error back
 * through mainHandler, so the Result is answered on the main looper. Image work runs
 * decodeRawImage and then bitmapToResizedRgba; decode failures come back as a null image rather
 * than an exception.
 */
package com.dormetix.partyr;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import kotlin.text.StringsKt;

import imaging.RgbaImage;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

import kotlin.TuplesKt;

import kotlin.collections.MapsKt;

public final class PoseVideoExtractor implements MethodChannel.MethodCallHandler {

    public static final Companion Companion = new Companion();

    /**
     * Bound to the main looper; every reply, including clearCache's, is posted through it, so
     * Result callbacks never run on worker threads.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final Context context;

    public PoseVideoExtractor(Context ctx) {
        this.context = ctx;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        String method = call.method;
        if (method != null) {
            switch (method) {
                case "getVideoInfo":
                    getVideoInfo(call, result);
                    return;
                case "processImage":
                    processImage(call, result);
                    return;
                case "clearCache":
                    clearCache(call, result);
                    return;
            }
        }
        // Reached for a null method name or any name outside the three cases.
        result.notImplemented();
    }

    /**
     * 获取视频信息（在后台线程使用 MediaMetadataRetriever）。
     */
    public final void getVideoInfo(MethodCall call, MethodChannel.Result result) {
        String videoPath = call.argument("videoPath");
        // A missing or empty path is answered synchronously, before any thread is started.
        if (videoPath == null || videoPath.length() == 0) {
            result.error("INVALID_ARGS", "视频路径无效", null);
            return;
        }
        // Each call starts its own unpooled thread, so concurrent requests run in parallel.
        new Thread(() -> runGetVideoInfo(videoPath, result)).start();
    }

    /**
     * 处理视频图像（rawBytes -> Bitmap 等比缩放并居中放入方形画布 + RGBA）。
     */
    public final void processImage(MethodCall call, MethodChannel.Result result) {
        byte[] rawBytes = call.argument("bytes");
        Integer targetSizeArg = call.argument("targetSize");
        // A missing targetSize defaults to 256; a supplied value is not checked, and 0 or less
        // makes createBitmap throw inside decodeRawImage, which then yields PROCESS_FAIL.
        int targetSize = targetSizeArg != null ? targetSizeArg : 256;

        if (rawBytes == null || rawBytes.length == 0) {
            result.error("INVALID_BYTES", "图像数据为空", null);
            return;
        }
        new Thread(() -> runProcessImage(rawBytes, targetSize, result)).start();
    }

    /**
     * 清除缓存：无缓存可清，直接在主线程返回 true。
     */
    public final void clearCache(MethodCall call, MethodChannel.Result result) {
        // Posted rather than answered inline so that all replies go through the main looper;
        // nothing is actually cleared.
        mainHandler.post(() -> result.success(Boolean.TRUE));
    }

    /**
     * 使用 MediaMetadataRetriever 读取视频信息。
     */
    public final Map<String, Object> readVideoInfo(String videoPath) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoPath);

            String durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // A missing or non-numeric duration becomes 0, so durationSeconds and totalFrames come
            // out as 0 rather than as an error.
            Long durationParsed = durationStr != null ? StringsKt.toLongOrNull(durationStr) : null;
            long durationMs = durationParsed != null ? durationParsed : 0L;
            double durationSeconds = durationMs / 1000.0;

            String widthStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            Integer widthParsed = widthStr != null ? StringsKt.toIntOrNull(widthStr) : null;
            int width = widthParsed != null ? widthParsed : 0;

            String heightStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            Integer heightParsed = heightStr != null ? StringsKt.toIntOrNull(heightStr) : null;
            int height = heightParsed != null ? heightParsed : 0;

            // 尝试获取视频帧率；若不可用则使用默认值 30fps
            double frameRate = 30.0;
            try {
                // If this key returns null or an unparsable string, frameRate keeps 30.0.
                String frameRateStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CAPTURE_FRAMERATE);
                if (frameRateStr != null && !frameRateStr.isEmpty()) {
                    Double frameRateParsed = StringsKt.toDoubleOrNull(frameRateStr);
                    frameRate = frameRateParsed != null ? frameRateParsed : 30.0;
                }
            } catch (Exception e) {
                Log.w("PoseVideoExtractor", "无法获取视频帧率，使用默认值30fps: " + e.getMessage());
            }

            // The cast truncates: 12.5 s at 30 fps gives 375, but 10.01 s at 29.97 fps gives
            // 299.9997, stored as 299.
            int totalFrames = (int) (durationSeconds * frameRate);

            Log.i("PoseVideoExtractor", "✅ 视频信息: fps=" + frameRate + ", 时长=" + durationSeconds
                    + "s, 分辨率=" + width + "x" + height + ", 总帧数=" + totalFrames);

            return MapsKt.mapOf(
                    TuplesKt.to("frameRate", frameRate),
                    TuplesKt.to("durationSeconds", durationSeconds),
                    TuplesKt.to("width", width),
                    TuplesKt.to("height", height),
                    TuplesKt.to("totalFrames", totalFrames)
            );
        } catch (Exception e) {
            Log.e("PoseVideoExtractor", "❌ 获取视频信息失败: " + e.getMessage(), e);
            // Rethrown so runGetVideoInfo can report GET_INFO_ERROR; the finally block still
            // releases the retriever.
            throw e;
        } finally {
            try {
                // Runs on success and on failure; a failing release is only logged, so it never
                // replaces the returned map or the original exception.
                retriever.release();
            } catch (Exception e) {
                Log.w("PoseVideoExtractor", "释放 MediaMetadataRetriever 失败: " + e.getMessage());
            }
        }
    }

    /**
     * 将 byte[] (rawBytes) 解码为 Bitmap，再缩放为 RGBA byte[]；失败时返回 null。
     */
    public final RgbaImage decodeRawImage(byte[] rawBytes, int targetSize) {
        try {
            Bitmap raw = BitmapFactory.decodeByteArray(rawBytes, 0, rawBytes.length);
            // decodeByteArray gives null for data it cannot decode, which runProcessImage reports
            // as PROCESS_FAIL.
            if (raw == null) return null;

            RgbaImage result = bitmapToResizedRgba(raw, targetSize);
            // Recycled only after conversion returns, because bitmapToResizedRgba may draw this
            // same bitmap directly when no scaling is needed.
            raw.recycle();
            return result;
        } catch (Exception e) {
            Log.e("PoseVideoExtractor", "processRawImage error", e);
            return null;
        }
    }

    /**
     * Bitmap -> 等比缩放后居中绘制到 targetSize x targetSize 的黑底画布，并转成 RGBA byte[]。
     */
    public final RgbaImage bitmapToResizedRgba(Bitmap src, int targetSize) {
        // Taken from the source dimensions, not the padded square, so the caller can tell how much
        // of the canvas is black padding.
        double aspectRatio = (double) src.getWidth() / src.getHeight();
        // 缩放到 targetSize，保持比例
        float scale = (float) targetSize / Math.max(src.getWidth(), src.getHeight());
        // The longer side is mapped to targetSize: 1920x1080 with target 256 gives scale 0.1333,
        // so scaledW is 256 and scaledH is 144; the floor of 1 keeps a very thin image from
        // collapsing to zero width.
        int scaledW = Math.max(1, (int) (src.getWidth() * scale));
        int scaledH = Math.max(1, (int) (src.getHeight() * scale));
        // The source is reused when it is already the right size; the later recycle check relies
        // on this identity.
        Bitmap resized = (src.getWidth() == scaledW && src.getHeight() == scaledH)
                ? src
                : Bitmap.createScaledBitmap(src, scaledW, scaledH, true);
        // 居中绘制到 targetSize x targetSize 的黑底画布
        int cropSize = targetSize;
        Bitmap cropped = Bitmap.createBitmap(cropSize, cropSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(cropped);
        canvas.drawColor(0xFF000000);
        // These offsets centre the image: in the 1920x1080 example dx is 0 and dy is (256 - 144) /
        // 2 = 56, leaving black bars above and below.
        float dx = (cropSize - scaledW) / 2f;
        float dy = (cropSize - scaledH) / 2f;
        canvas.drawBitmap(resized, dx, dy, null);
        // 提取 RGBA byte[]
        int[] pixels = new int[cropSize * cropSize];
        // getPixels returns packed ARGB ints row by row with stride cropSize; the loop below
        // reorders each one into R,G,B,A bytes.
        cropped.getPixels(pixels, 0, cropSize, 0, 0, cropSize, cropSize);
        byte[] rgba = new byte[cropSize * cropSize * 4];
        int idx = 0;
        // The output holds 4 bytes per pixel in canvas row order, so its length is targetSize² ×
        // 4, which is 262,144 bytes at 256.
        for (int argb : pixels) {
            rgba[idx++] = (byte) ((argb >> 16) & 0xFF); // R
            rgba[idx++] = (byte) ((argb >> 8) & 0xFF);  // G
            rgba[idx++] = (byte) (argb & 0xFF);          // B
            rgba[idx++] = (byte) ((argb >>> 24) & 0xFF); // A
        }
        // Only the intermediate scaled copy is recycled here; src is recycled by the caller.
        if (resized != src) resized.recycle();
        cropped.recycle();
        return new RgbaImage(rgba, cropSize, cropSize, aspectRatio);
    }

    /** 线程内实现 getVideoInfo，完成后切回主线程 reply。 */
    private void runGetVideoInfo(String videoPath, MethodChannel.Result result) {
        try {
            Map<String, Object> videoInfo = readVideoInfo(videoPath);
            // The map is built on the worker thread; only the reply is moved to the main thread.
            mainHandler.post(() -> result.success(videoInfo));
        } catch (Exception e) {
            Log.e("PoseVideoExtractor", "getVideoInfo 异常", e);
            mainHandler.post(() -> result.error("GET_INFO_ERROR", e.getMessage(), null));
        }
    }

    /** 线程内实现 processImage（decode + 缩放），完成后切回主线程 reply。 */
    private void runProcessImage(byte[] rawBytes, int targetSize, MethodChannel.Result result) {
        try {
            RgbaImage decoded = decodeRawImage(rawBytes, targetSize);
            if (decoded != null) {
                Map<String, Object> map = MapsKt.mapOf(
                        TuplesKt.to("bytes", decoded.getBytes()),
                        TuplesKt.to("width", decoded.getWidth()),
                        TuplesKt.to("height", decoded.getHeight()),
                        TuplesKt.to("aspectRatio", decoded.getAspectRatio())
                );
                mainHandler.post(() -> result.success(map));
            } else {
                // decodeRawImage has already logged the cause, so this code only reports
                // PROCESS_FAIL; PROCESS_ERROR is kept for exceptions that escape to this method.
                mainHandler.post(() -> result.error("PROCESS_FAIL", "处理失败", null));
            }
        } catch (Exception e) {
            Log.e("PoseVideoExtractor", "processImage 异常", e);
            mainHandler.post(() -> result.error("PROCESS_ERROR", e.getMessage(), null));
        }
    }

    public static final class Companion {
        public Companion() {
        }

        public final void register(BinaryMessenger messenger, Context context) {
            // Each call creates a new channel and a new handler, and the handler holds the given
            // Context.
            new MethodChannel(messenger, "pose_video_extractor").setMethodCallHandler(new PoseVideoExtractor(context));
        }
    }
}
