/*
 * Tests PoseSmoother with single-landmark "persons" built from MediaPipe NormalizedLandmark. The
 * tests feed frames through smoothLandmarks and read back plain maps with x, y, z, visibility and
 * presence. They cover damping of jitter, holding back a sudden jump, bypass when disabled, the
 * cap on persons, and pruning of per-landmark filters. Those filters are kept in the filters map
 * under keys such as p0_j0, meaning person index and joint index.
 */
package app.garvevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.mediapipe.tasks.components.containers.NormalizedLandmark;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class PoseSmootherTest {

    /**
     * Enabled, at most 4 persons; the last argument, 3, is the count of repeated jump frames after
     * which a jump is let through.
     */
    private final PoseSmoother smoother = new PoseSmoother(true, 4, 33, 0.15f, 3);

    private static List<NormalizedLandmark> person(float x) {
        // Argument order is x, y, z, visibility, presence, as the map assertion in the disabled
        // test confirms.
        return Collections.singletonList(new NormalizedLandmark(x, 0.5f, 0f, 0.9f, 0.8f));
    }

    private float smoothX(List<List<NormalizedLandmark>> frame) {
        // Picks the x value of the first landmark of the first person from the smoothed result.
        return (Float) smoother.smoothLandmarks(frame).get(0).get(0).get("x");
    }

    @Test
    public void jitterIsSmoothed() {
        float previous = 0;
        float last = 0;
        for (int frame = 0; frame < 12; frame++) {
            previous = last;
            // Input alternates 0.50 and 0.52, a swing of 0.02 on every frame.
            last = smoothX(List.of(person(frame % 2 == 0 ? 0.50f : 0.52f)));
        }
        assertTrue(last > 0.50f && last < 0.52f);
        // After 12 frames the output stays strictly inside the input range and moves less than
        // half the raw swing from frame to frame.
        assertTrue(Math.abs(last - previous) < 0.01f);
    }

    @Test
    public void jumpIsHeldUntilRepeatedMaxMissesTimes() {
        for (int frame = 0; frame < 3; frame++) {
            assertEquals(0.1f, smoothX(List.of(person(0.1f))), 1e-6f);
        }
        // The first two frames at 0.9 still report the held 0.1; the third consecutive one is
        // accepted and the output moves past 0.5.
        assertEquals(0.1f, smoothX(List.of(person(0.9f))), 1e-6f);
        assertEquals(0.1f, smoothX(List.of(person(0.9f))), 1e-6f);
        assertTrue(smoothX(List.of(person(0.9f))) > 0.5f);
    }

    @Test
    public void disabledPassesPointsThroughAsMaps() {
        PoseSmoother disabled = new PoseSmoother(false, 1, 33, 0.15f, 3);
        List<List<Map<String, Object>>> result = disabled.smoothLandmarks(List.of(person(0.3f), person(0.7f)));
        assertEquals(2, result.size());
        assertEquals(Map.of("x", 0.7f, "y", 0.5f, "z", 0f, "visibility", 0.9f, "presence", 0.8f), result.get(1).get(0));
        // When disabled, both persons pass through unchanged even though the limit is 1, and no
        // filter is created.
        assertTrue(disabled.filters.isEmpty());
    }

    @Test
    public void personsBeyondMaxLandmarksAreLeftOut() {
        PoseSmoother onePerson = new PoseSmoother(true, 1, 33, 0.15f, 3);
        assertEquals(1, onePerson.smoothLandmarks(List.of(person(0.3f), person(0.7f))).size());
    }

    @Test
    public void filtersOfAbsentPersonsAreDroppedOnThe100thFrame() {
        // The first call sees two persons; frames 2 to 99 add 98 more calls, 99 in all, with
        // person 1 absent.
        smoother.smoothLandmarks(List.of(person(0.3f), person(0.7f)));
        for (int frame = 2; frame < 100; frame++) {
            smoother.smoothLandmarks(List.of(person(0.3f)));
        }
        assertTrue(smoother.filters.containsKey("p1_j0"));
        // The 100th call drops the absent person's filter, while person 0, still present, keeps
        // its own.
        smoother.smoothLandmarks(List.of(person(0.3f)));
        assertFalse(smoother.filters.containsKey("p1_j0"));
        assertTrue(smoother.filters.containsKey("p0_j0"));
    }
}
