/*
 * Robolectric tests of the pose_video_extractor channel, called through DartSideExample as Dart
 * would call it. getVideoInfo reads metadata that ShadowMediaMetadataRetriever serves for each
 * path, so each test registers a path before it asks about it. processImage gets PNG bytes built
 * in memory and returns a square RGBA buffer, which is checked pixel by pixel. Both methods are
 * also checked for their error codes on missing, empty or unreadable input.
 */
package com.dormetix.partyr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PoseVideoExtractorTest {

    private static final String CHANNEL = "pose_video_extractor";

    private final DartSideExample dart = new DartSideExample();

    /**
     * Each test launches the app first, so its channel calls have an app to answer them.
     */
    @Before
    public void launch() {
        dart.launch(new Intent(Intent.ACTION_MAIN));
    }

    /**
     * Registers a fixed 640x480 size with the given duration in milliseconds. A null frameRate
     * leaves the capture frame rate unset, so the extractor's fallback rate is used.
     */
    private static void metadata(String path, String durationMs, String frameRate) {
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, durationMs);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "480");
        if (frameRate != null) {
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_CAPTURE_FRAMERATE, frameRate);
        }
    }

    @Test
    public void getVideoInfoReadsTheMetadata() {
        metadata("/videos/dance.mp4", "10500", "25");
        // 10500 ms gives 10.5 s, and 10.5 × 25 = 262.5 is expected as 262, so the fraction is
        // dropped rather than rounded. Width and height come back as integers, the rate and
        // duration as doubles.
        assertEquals(Map.of("frameRate", 25.0, "durationSeconds", 10.5, "width", 640, "height", 480, "totalFrames", 262),
                dart.call(CHANNEL, "getVideoInfo", Map.of("videoPath", "/videos/dance.mp4")).value);

        // With no capture frame rate the rate falls back to 30.0, and the total becomes 10.5 × 30
        // = 315.
        metadata("/videos/no-rate.mp4", "10500", null);
        Map<?, ?> info = (Map<?, ?>) dart.call(CHANNEL, "getVideoInfo", Map.of("videoPath", "/videos/no-rate.mp4")).value;
        assertEquals(30.0, info.get("frameRate"));
        assertEquals(315, info.get("totalFrames"));
    }

    @Test
    public void getVideoInfoErrors() {
        // An empty path and a missing videoPath key give the same INVALID_ARGS code.
        assertEquals("INVALID_ARGS", dart.call(CHANNEL, "getVideoInfo", Map.of("videoPath", "")).code);
        assertEquals("INVALID_ARGS", dart.call(CHANNEL, "getVideoInfo", Map.of()).code);
        // The shadow throws this exception when the path is set as the data source; the reply
        // carries GET_INFO_ERROR with the exception's own message.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/videos/broken.mp4"), new IllegalArgumentException("broken"));
        DartSideExample.Reply reply = dart.call(CHANNEL, "getVideoInfo", Map.of("videoPath", "/videos/broken.mp4"));
        assertEquals("GET_INFO_ERROR", reply.code);
        assertEquals("broken", reply.message);
    }

    /**
     * A 40x20 image with a red left half (x 0 to 19) and a blue right half (x 20 to 39), so its
     * aspect ratio is 2:1.
     */
    private static byte[] png() {
        Bitmap image = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.RED);
        for (int x = 20; x < 40; x++) {
            for (int y = 0; y < 20; y++) {
                image.setPixel(x, y, Color.BLUE);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * Returns the four RGBA bytes at (x, y) of a row-major square buffer of side size; for example
     * (8, 1) with size 16 starts at (1 × 16 + 8) × 4 = 96.
     */
    private static byte[] pixel(byte[] rgba, int size, int x, int y) {
        int at = (y * size + x) * 4;
        return Arrays.copyOfRange(rgba, at, at + 4);
    }

    @Test
    public void processImageFitsTheImageOnABlackSquare() {
        Map<?, ?> image = (Map<?, ?>) dart.call(CHANNEL, "processImage", Map.of("bytes", png(), "targetSize", 16)).value;
        assertEquals(16, image.get("width"));
        assertEquals(16, image.get("height"));
        // The aspect ratio is that of the source image, 40 / 20, not of the square output.
        assertEquals(2.0, image.get("aspectRatio"));
        byte[] rgba = (byte[]) image.get("bytes");
        assertEquals(16 * 16 * 4, rgba.length);
        // Scaled to 16x8 and centred: rows 0-3 and 12-15 stay black.
        assertArrayEquals(new byte[] {0, 0, 0, (byte) 255}, pixel(rgba, 16, 8, 1));
        assertArrayEquals(new byte[] {0, 0, 0, (byte) 255}, pixel(rgba, 16, 8, 14));
        // (2, 8) lies in the scaled red half and (13, 8) in the blue half; the bytes come in R, G,
        // B, A order with full alpha, and the black padding is opaque as well.
        assertArrayEquals(new byte[] {(byte) 255, 0, 0, (byte) 255}, pixel(rgba, 16, 2, 8));
        assertArrayEquals(new byte[] {0, 0, (byte) 255, (byte) 255}, pixel(rgba, 16, 13, 8));

        // Without targetSize the output is a 256x256 square.
        Map<?, ?> byDefault = (Map<?, ?>) dart.call(CHANNEL, "processImage", Map.of("bytes", png())).value;
        assertEquals(256, byDefault.get("width"));
        assertEquals(256 * 256 * 4, ((byte[]) byDefault.get("bytes")).length);
    }

    @Test
    public void processImageErrors() {
        // Empty bytes and a missing bytes key both give INVALID_BYTES, while bytes that do not
        // decode as an image give PROCESS_FAIL.
        assertEquals("INVALID_BYTES", dart.call(CHANNEL, "processImage", Map.of("bytes", new byte[0])).code);
        assertEquals("INVALID_BYTES", dart.call(CHANNEL, "processImage", Map.of()).code);
        assertEquals("PROCESS_FAIL", dart.call(CHANNEL, "processImage", Map.of("bytes", "no image".getBytes())).code);
    }
}
