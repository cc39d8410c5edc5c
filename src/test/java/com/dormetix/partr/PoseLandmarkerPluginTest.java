/*
 * Drives PoseLandmarkerPlugin end to end through DartSideExample, sending method-channel calls as
 * the Dart side would. Results arrive as onResult calls recorded in dartCalls. The frames are tiny
 * synthetic images with a bright 2x2 square. The assertions follow the square's centre through
 * rotation for the sensor orientation and mirroring for the front camera, in normalized
 * coordinates of the rotated frame. Other tests call the plugin's YUV conversion and gallery
 * saving directly.
 */
package com.dormetix.partr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;

import com.dormetix.partyr.DartSideExample;

import io.flutter.plugin.common.MethodCall;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PoseLandmarkerPluginTest {

    private static final String CHANNEL = "pose_landmarker_plugin";
    private static final int WIDTH = 8;
    private static final int HEIGHT = 6;

    private final DartSideExample dart = new DartSideExample();

    @Before
    public void launch() {
        // A fresh MainActivity per test registers the plugin on its own engine, so no model or
        // state carries over between tests.
        dart.launch(new Intent(Intent.ACTION_MAIN));
    }

    private void initialize(boolean smoothing) {
        // Each test must initialize first; a failed reply would carry an error code, or leave done
        // false after the 10 s wait.
        DartSideExample.Reply reply = dart.call(CHANNEL, "initialize", Map.of("maxPoses", 1, "enableSmoothing", smoothing));
        assertTrue(reply.done && reply.code == null);
        // The warm-up frame holds no pose.
        assertEquals(List.of(List.of()), results());
        // Clears the warm-up result so later results() calls see only the frames a test sends.
        dart.dartCalls.clear();
    }

    private List<Object> results() {
        // Every recorded call must be onResult; any other method fails the test.
        List<Object> results = new ArrayList<>();
        for (MethodCall call : dart.dartCalls) {
            assertEquals("onResult", call.method);
            results.add(call.arguments);
        }
        return results;
    }

    /** A bright 2x2 square at columns 5-6 and rows 1-2; rows and chroma samples padded. */
    private static Map<String, Object> yuvFrame() {
        // Rows are 10 bytes for an 8-pixel width, so index row * 10 + col addresses pixel (col,
        // row) and two padding bytes end each row.
        byte[] luma = new byte[10 * HEIGHT];
        // 16 and 235 are the black and white luma levels of video-range YUV.
        Arrays.fill(luma, (byte) 16);
        for (int row = 1; row <= 2; row++) {
            luma[row * 10 + 5] = (byte) 235;
            luma[row * 10 + 6] = (byte) 235;
        }
        // One array serves as both the U and V plane with a pixel stride of 2, like an interleaved
        // chroma layout; 128 is neutral chroma, so the frame has no colour.
        byte[] chroma = new byte[10 * HEIGHT / 2];
        Arrays.fill(chroma, (byte) 128);
        Map<String, Object> frame = new HashMap<>(Map.of("width", WIDTH, "height", HEIGHT, "sensorOrientation", 90, "isFront", false));
        frame.put("planes", List.of(
                Map.of("bytes", luma, "bytesPerRow", 10, "bytesPerPixel", 1),
                Map.of("bytes", chroma, "bytesPerRow", 10, "bytesPerPixel", 2),
                Map.of("bytes", chroma, "bytesPerRow", 10, "bytesPerPixel", 2)));
        return frame;
    }

    /** The one pose of the one result: each landmark at (x, y). */
    private void assertPoseAt(double x, double y) {
        List<Object> results = results();
        assertEquals(1, results.size());
        List<?> poses = (List<?>) results.get(0);
        assertEquals(1, poses.size());
        List<?> landmarks = (List<?>) poses.get(0);
        // Every one of the 33 landmarks must sit at the same point, with z 0 and full visibility
        // and presence.
        assertEquals(33, landmarks.size());
        for (Object landmark : landmarks) {
            Map<?, ?> point = (Map<?, ?>) landmark;
            assertEquals(x, (Float) point.get("x"), 0.01);
            assertEquals(y, (Float) point.get("y"), 0.01);
            assertEquals(0f, point.get("z"));
            assertEquals(1f, point.get("visibility"));
            assertEquals(1f, point.get("presence"));
        }
    }

    @Test
    public void detectOfAYuvFrameReportsThePoseRotated() {
        initialize(false);
        // detect answers success with a null value; the pose comes only through onResult.
        assertNull(dart.call(CHANNEL, "detect", yuvFrame()).value);
        // Back camera at 90: the 8x6 frame turns into 6x8, the square's centre (6, 2) into (4, 6).
        assertPoseAt(4 / 6.0, 6 / 8.0);
    }

    @Test
    public void detectRgbaOfTheFrontCameraReportsThePoseRotatedAndMirrored() {
        initialize(false);
        byte[] rgba = new byte[WIDTH * HEIGHT * 4];
        for (int pixel = 0; pixel < WIDTH * HEIGHT; pixel++) {
            int row = pixel / WIDTH;
            int col = pixel % WIDTH;
            byte level = (byte) (row >= 1 && row <= 2 && col >= 5 && col <= 6 ? 255 : 0);
            // Fills R, G and B with the level and leaves alpha to the next line, where it is
            // always opaque.
            Arrays.fill(rgba, pixel * 4, pixel * 4 + 3, level);
            rgba[pixel * 4 + 3] = (byte) 255;
        }
        // Sensor orientation 270 with isFront true: rotation and the front-camera mirror give the
        // same x as the back-camera case but y flipped from 6 to 8 - 6 = 2.
        dart.call(CHANNEL, "detectRGBA", Map.of("width", WIDTH, "height", HEIGHT, "imageData", rgba, "sensorOrientation", 270, "isFront", true));
        // Turned by 90 to (4, 6), then flipped across the 8 rows to (4, 2).
        assertPoseAt(4 / 6.0, 2 / 8.0);
    }

    @Test
    public void smoothedResultKeepsTheShape() {
        initialize(true);
        Map<String, Object> frame = yuvFrame();
        // A target width below the frame's goes through the full-size fallback conversion.
        frame.put("targetWidth", 4);
        dart.call(CHANNEL, "detect", frame);
        assertPoseAt(4 / 6.0, 6 / 8.0);
    }

    @Test
    public void enableGpuAnswersTrue() {
        initialize(false);
        // After enableGpu the same frame must still give the same pose.
        assertEquals(true, dart.call(CHANNEL, "enableGpu", null).value);
        dart.call(CHANNEL, "detect", yuvFrame());
        assertPoseAt(4 / 6.0, 6 / 8.0);
    }

    @Test
    public void framesThatCantBeDetectedAnswerNullAndReportNothing() {
        DartSideExample.Reply beforeInitialize = dart.call(CHANNEL, "detect", yuvFrame());
        // Before initialize there is no detector; the call still completes with a null success,
        // not an error.
        assertTrue(beforeInitialize.done && beforeInitialize.value == null && beforeInitialize.code == null);
        initialize(false);
        Map<String, Object> noWidth = yuvFrame();
        noWidth.remove("width");
        assertNull(dart.call(CHANNEL, "detect", noWidth).value);
        Map<String, Object> twoPlanes = yuvFrame();
        // Only two of the three planes are passed.
        twoPlanes.put("planes", ((List<?>) twoPlanes.get("planes")).subList(0, 2));
        assertNull(dart.call(CHANNEL, "detect", twoPlanes).value);
        // A 2x2 RGBA image needs 16 bytes, so 3 bytes cannot be read.
        assertNull(dart.call(CHANNEL, "detectRGBA", Map.of("width", 2, "height", 2, "imageData", new byte[3])).value);
        // None of the rejected frames may produce an onResult call.
        assertEquals(List.of(), results());
    }

    @Test
    public void secondInitializeReusesTheCachedModel() {
        initialize(false);
        File model = new File(dart.activity.getCacheDir(), "pose_landmarker_lite.task");
        // Marks the cached model with a known time; if the second initialize rewrote the file, its
        // time would change.
        assertTrue(model.setLastModified(1_000_000L));
        initialize(false);
        assertEquals(1_000_000L, model.lastModified());
    }

    @Test
    public void convertYuvToRgbReadsThePairOfEach2x2Block() {
        // 4x2 NV21: luma 100, then a neutral VU pair for columns 0-1 and V 178, U 98 for 2-3.
        byte[] nv21 = {100, 100, 100, 100, 100, 100, 100, 100, (byte) 128, (byte) 128, (byte) 178, 98};
        int[] argb = new int[8];
        new PoseLandmarkerPlugin().convertYUVToRGB(nv21, 4, 2, argb);
        // With neutral chroma R = G = B = 100 = 0x64, giving opaque grey; V above 128 and U below
        // it raise red to 170 and cut blue to 46.
        int grey = 0xFF646464;
        int coloured = 0xFF000000 | (170 << 16) | (74 << 8) | 46;
        assertEquals(Arrays.toString(new int[] {grey, grey, coloured, coloured, grey, grey, coloured, coloured}), Arrays.toString(argb));
    }

    @Test
    public void saveImageToGalleryWritesOneJpegPer10Seconds() {
        PoseLandmarkerPlugin plugin = new PoseLandmarkerPlugin();
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        plugin.saveImageToGallery(bitmap, 640, 480, dart.activity);
        // The second call comes right after the first, within the 10-second window, so it must
        // write nothing.
        plugin.saveImageToGallery(bitmap, 640, 480, dart.activity);
        File[] saved = new File(dart.activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "poses").listFiles();
        assertEquals(1, saved.length);
        // The name is POSE_, eight digits, underscore, six digits, then the width and height
        // passed in, and the JPEG must not be empty.
        assertTrue(saved[0].getName().matches("POSE_\\d{8}_\\d{6}_640_480\\.jpg") && saved[0].length() > 0);
    }
}
