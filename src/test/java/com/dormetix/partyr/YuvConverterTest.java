/*
 * Robolectric tests of YuvConverter's NV21-to-RGBA conversion on the path taken when the native
 * library is not loaded, which the first test asserts through libraryLoaded. The expected pixels
 * are worked out by hand from small frames, and null is expected for bad sizes or empty data.
 */
package com.dormetix.partyr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class YuvConverterTest {

    /** A 2x4 frame of luma 100: rows 0-1 take a neutral VU pair, rows 2-3 V 178 and U 98. */
    private static final byte[] FRAME = {100, 100, 100, 100, 100, 100, 100, 100, (byte) 128, (byte) 128, (byte) 178, 98};

    @Test
    public void nv21BecomesRgbaWithChromaPerTwoRows() {
        // NV21 holds width × height luma bytes followed by one V,U pair for each 2x2 block, so a
        // 2x4 frame has 8 luma bytes and 2 pairs, one pair per two rows.
        byte[] rgba = YuvConverter.INSTANCE.nv21ToRgba(FRAME, 2, 4);
        assertFalse(YuvConverter.libraryLoaded);
        assertEquals(32, rgba.length);
        for (int pixel = 0; pixel < 8; pixel++) {
            // A neutral pair (128, 128) leaves gray 100,100,100. V 178 and U 98 sit +50 and −30
            // from 128, which raises red to 168 and lowers blue to 48, with green at 75.
            byte[] expected = pixel < 4 ? new byte[] {100, 100, 100, (byte) 255} : new byte[] {(byte) 168, 75, 48, (byte) 255};
            assertArrayEquals(expected, java.util.Arrays.copyOfRange(rgba, pixel * 4, pixel * 4 + 4));
        }
        // Luma 250 with V 255 and U 0 pushes red past 255, and the result is clamped to 255; blue
        // falls to 28 and green is 204.
        byte[] bright = YuvConverter.INSTANCE.nv21ToRgba(new byte[] {(byte) 250, (byte) 250, (byte) 250, (byte) 250, (byte) 255, 0}, 2, 2);
        assertArrayEquals(new byte[] {(byte) 255, (byte) 204, 28, (byte) 255}, java.util.Arrays.copyOf(bright, 4));
    }

    @Test
    public void scaledRequestWithoutNativeLibraryKeepsSourceSize() {
        // Without the native library the scaled call returns RGBA at the source size, 2 × 4 × 4 =
        // 32 bytes.
        assertEquals(2 * 4 * 4, YuvConverter.INSTANCE.nv21ToRgbaScaled(FRAME, 2, 4, 1).length);
    }

    @Test
    public void badSizesGiveNull() {
        // A zero width, empty data or a negative height each give null rather than an exception.
        assertNull(YuvConverter.INSTANCE.nv21ToRgba(FRAME, 0, 4));
        assertNull(YuvConverter.INSTANCE.nv21ToRgba(new byte[0], 2, 4));
        assertNull(YuvConverter.INSTANCE.nv21ToRgbaScaled(FRAME, 2, -1, 1));
    }
}
