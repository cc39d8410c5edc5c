/*
 * Converts NV21 camera frames to RGBA bytes, using native routines from the yuv_util library when
 * the static load succeeded and a per-pixel Java loop otherwise. The static block sets
 * libraryLoaded once, when the class is loaded. nv21ToRgba and nv21ToRgbaScaled try the native
 * call first and fall back when it throws. The scaled variant falls back to full-size conversion,
 * so its output length may be srcWidth × srcHeight × 4 rather than a scaled size.
 */
package com.dormetix.partyr;

import android.util.Log;

import kotlin.ranges.RangesKt;

public final class YuvConverter {

    public static final YuvConverter INSTANCE = new YuvConverter();
    public static final boolean libraryLoaded;

    static {
        boolean loaded = false;
        try {
            System.loadLibrary("yuv_util");
            loaded = true;
            Log.i("YuvConverter", "已加载 native yuv_util (libyuv路径已启用)");
        } catch (UnsatisfiedLinkError e) {
            Log.w("YuvConverter", "未找到 native yuv_util，使用 Kotlin 回退: " + e.getMessage());
        }
        libraryLoaded = loaded;
    }

    /**
     * NV21 -> RGBA (字节顺序 R,G,B,A)。
     * 优先使用 libyuv，不可用时回退到 Kotlin 实现。
     */
    public final byte[] nv21ToRgba(byte[] nv21, int width, int height) {
        if (width <= 0 || height <= 0 || nv21.length == 0) return null;
        if (libraryLoaded) {
            try {
                return nativeNv21ToRgba(nv21, width, height);
            } catch (Throwable th) {
                Log.w("YuvConverter", "libyuv 转换失败，回退 Kotlin: " + th.getMessage());
            }
        }
        return nv21ToRgbaSoftware(nv21, width, height);
    }

    /**
     * 先按 target 缩放后再颜色转换。
     * 优先用 libyuv 缩放，不可用时回退到原尺寸 nv21ToRgba。
     */
    public final byte[] nv21ToRgbaScaled(byte[] nv21, int srcWidth, int srcHeight, int targetSize) {
        if (srcWidth <= 0 || srcHeight <= 0 || nv21.length == 0) return null;
        // targetSize is compared with the width only: 0, a negative value or anything at least
        // srcWidth means no downscale, so a 640-wide frame with target 640 is converted at full
        // size.
        if (targetSize <= 0 || targetSize >= srcWidth) {
            return nv21ToRgba(nv21, srcWidth, srcHeight);
        }
        if (libraryLoaded) {
            try {
                return nativeNv21ToRgbaScaled(nv21, srcWidth, srcHeight, targetSize);
            } catch (Throwable th) {
                Log.w("YuvConverter", "libyuv 缩放失败，回退原尺寸: " + th.getMessage());
            }
        }
        return nv21ToRgba(nv21, srcWidth, srcHeight);
    }

    private final native byte[] nativeNv21ToRgba(byte[] nv21, int width, int height);
    private final native byte[] nativeNv21ToRgbaScaled(byte[] nv21, int srcWidth, int srcHeight, int targetSize);

    public final byte[] nv21ToRgbaSoftware(byte[] nv21, int width, int height) {
        int frameSize = width * height;
        byte[] rgba = new byte[frameSize * 4];
        int yp = 0;
        int rgbaIdx = 0;
        for (int j = 0; j < height; j++) {
            // NV21 stores the full Y plane and then interleaved V,U pairs at half resolution; row
            // j reads chroma row j >> 1, so rows 0 and 1 share the same chroma samples.
            int uvp = frameSize + (j >> 1) * width;
            int u = 0;
            int v = 0;
            for (int i = 0; i < width; i++) {
                int y = (0xff & nv21[yp]);
                // Each V,U pair covers two horizontal pixels, so a new pair is read only on even
                // columns.
                if ((i & 1) == 0) {
                    v = (0xff & nv21[uvp++]) - 128;  // V 先
                    u = (0xff & nv21[uvp++]) - 128;  // U 后
                }
                // YUV -> RGB
                int r = (int) (y + 1.370705f * v);
                int g = (int) (y - 0.337633f * u - 0.698001f * v);
                int b = (int) (y + 1.732446f * u);
                // Clamping is needed because the formulas overshoot: y = 255 with v = 127 gives r
                // ≈ 429, which is stored as 255.
                r = RangesKt.coerceIn(r, 0, 255);
                g = RangesKt.coerceIn(g, 0, 255);
                b = RangesKt.coerceIn(b, 0, 255);
                rgba[rgbaIdx++] = (byte) r;
                rgba[rgbaIdx++] = (byte) g;
                rgba[rgbaIdx++] = (byte) b;
                // Alpha is always fully opaque, since NV21 carries no transparency.
                rgba[rgbaIdx++] = (byte) 0xFF;
                yp++;
            }
        }
        return rgba;
    }
}
