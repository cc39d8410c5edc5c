/*
 * Smooths per-frame pose landmarks, given as a list of points per person, into maps of x, y, z,
 * visibility and presence floats. Coordinates are read from each point by reflection and run
 * through a TripleFilter kept per person and joint under a key such as p0_j12. An outlier gate
 * then holds a point at its last output until a large jump repeats. Filters, last outputs and miss
 * counts persist across calls, so smoothLandmarks is meant to be called once per frame, in order;
 * activeIndices from the latest frame tells pruneStaleFilters whose filters to drop.
 */
package app.garvevan;

import android.util.Log;

import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kotlin.Triple;
import kotlin.TuplesKt;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class PoseSmoother {

    public static final Companion Companion = new Companion(null);
    private static final String TAG = "PoseSmoothing";
    /**
     * Counts enabled frames that finished without an exception; every 100th one triggers pruning.
     */
    public int frameCount;
    public final int maxLandmarks;
    public final int historyDepth;
    public final float threshold;
    public final int maxMisses;
    public final boolean enabled;

    /**
     * Keyed by p<person>_j<joint>; pruneStaleFilters parses the person index back out of this
     * format.
     */
    public final Map<String, TripleFilter> filters = new LinkedHashMap();

    public final Set<Integer> activeIndices = new LinkedHashSet();

    /**
     * Last emitted position per key, held or accepted, used as the reference for the jump test.
     */
    public final Map<String, Triple<Float, Float, Float>> previousValues = new LinkedHashMap();

    /**
     * Consecutive over-threshold jumps per key; set back to 0 when a jump is accepted or movement
     * drops under the threshold.
     */
    public final Map<String, Integer> missCounts = new LinkedHashMap();

    public static final class Companion {

        public Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }

    public PoseSmoother(boolean enabled, int maxLandmarks, int historyDepth, float threshold, int maxMisses) {
        this.enabled = enabled;
        this.maxLandmarks = maxLandmarks;
        this.historyDepth = historyDepth;
        this.threshold = threshold;
        this.maxMisses = maxMisses;
    }

    /**
     * Each set bit of defaultsMask swaps one argument for a default: 1 gives enabled true, 2
     * maxLandmarks 4, 4 historyDepth 33, 8 threshold 0.15, 16 maxMisses 3.
     */
    public PoseSmoother(boolean enabled, int maxLandmarks, int historyDepth, float threshold, int maxMisses, int defaultsMask, DefaultConstructorMarker defaultConstructorMarker) {
        this((defaultsMask & 1) != 0 ? true : enabled, (defaultsMask & 2) != 0 ? 4 : maxLandmarks, (defaultsMask & 4) != 0 ? 33 : historyDepth, (defaultsMask & 8) != 0 ? 0.15f : threshold, (defaultsMask & 16) != 0 ? 3 : maxMisses);
    }

    /** Drops the filters of people that were not present in the last frame. */
    public final void pruneStaleFilters() {
        // Stale keys are gathered first and removed afterward, because removing from filters while
        // iterating its key set would throw ConcurrentModificationException.
        List<String> staleKeys = new ArrayList<>();
        for (String key : this.filters.keySet()) {
            // For key p2_j5 the captured group is "2"; the key is stale only if 2 is absent from
            // activeIndices. Keys with no match or an unparsable index are kept.
            MatchResult match = new Regex("p(\\d+)_j").find(key, 0);
            boolean stale = false;
            if (match != null) {
                Integer personIndex = StringsKt.toIntOrNull(match.getGroupValues().get(1));
                if (personIndex != null && !this.activeIndices.contains(personIndex)) {
                    stale = true;
                }
            }
            if (stale) {
                staleKeys.add(key);
            }
        }
        Iterator<String> it = staleKeys.iterator();
        while (it.hasNext()) {
            String staleKey = it.next();
            TripleFilter tripleFilter = this.filters.get(staleKey);
            if (tripleFilter != null) {
                tripleFilter.reset();
            }
            this.filters.remove(staleKey);
        }
        // With the defaults, more than 4 × 33 = 132 remaining filters clears every filter, so each
        // joint restarts from its next raw input.
        if (this.filters.size() > this.maxLandmarks * this.historyDepth) {
            Log.w(TAG, "⚠️ 平滑器数量过多，执行强制清理");
            this.filters.clear();
        }
    }

    /**
     * Calls the public no-argument method named methodName; gives 0 when target is null, when the
     * result is not a Float, or when the call throws.
     */
    public final float readFloat(Object target, String methodName) {
        // Starts at 0 so a result that is not a Float, such as a Double, yields 0 rather than
        // being converted.
        Number value = 0;
        if (target == null) {
            return 0.0f;
        }
        try {
            // getMethod finds only public methods; a missing one throws NoSuchMethodException,
            // which the catch turns into 0.
            Object returned = target.getClass().getMethod(methodName).invoke(target);
            if (returned instanceof Float) {
                value = (Float) returned;
            }
            return value.floatValue();
        } catch (Exception e) {
            Log.e(TAG, "反射调用 " + methodName + " 失败", e);
            return 0.0f;
        }
    }

    /**
     * Like readFloat, but expects an Optional: an empty Optional gives 0, and a result that is not
     * an Optional also gives 0.
     */
    public final float readOptionalFloat(Object target, String methodName) {
        Number value = 0;
        if (target == null) {
            return 0.0f;
        }
        try {
            Object returned = target.getClass().getMethod(methodName).invoke(target);
            Optional optional = null;
            if (returned instanceof Optional) {
                optional = (Optional) returned;
            }
            // An Optional holding something other than a Float throws ClassCastException here, and
            // the catch turns it into 0.
            Number number = optional != null ? (Float) optional.orElse(Float.valueOf(0.0f)) : null;
            if (number != null) {
                value = number;
            }
            return value.floatValue();
        } catch (Exception e) {
            Log.e(TAG, "反射调用 " + methodName + " 失败", e);
            return 0.0f;
        }
    }

    /**
     * Smooths the x, y and z of every landmark per person and joint. A jump larger than the
     * threshold is held back at the previous position until it has repeated maxMisses times.
     */
    public final List<List<Map<String, Object>>> smoothLandmarks(List<? extends List<?>> landmarks) {
        // The disabled path copies raw values for every person, with no maxLandmarks cap, and
        // leaves all filter state untouched.
        if (!this.enabled) {
            ArrayList list = new ArrayList(CollectionsKt.collectionSizeOrDefault(landmarks, 10));
            for (List<?> points : landmarks) {
                Collection collection = new ArrayList(CollectionsKt.collectionSizeOrDefault(points, 10));
                for (Object point : points) {
                    collection.add(MapsKt.mapOf(TuplesKt.to("x", Float.valueOf(readFloat(point, "x"))),
                            TuplesKt.to("y", Float.valueOf(readFloat(point, "y"))),
                            TuplesKt.to("z", Float.valueOf(readFloat(point, "z"))),
                            TuplesKt.to("visibility", Float.valueOf(readOptionalFloat(point, "visibility"))),
                            TuplesKt.to("presence", Float.valueOf(readOptionalFloat(point, "presence")))));
                }
                list.add(collection);
            }
            return list;
        }
        try {
            // Rebuilt each frame so it names exactly the persons processed in this call.
            this.activeIndices.clear();
            // Persons past maxLandmarks are left out of the result, not passed through.
            int personCount = Math.min(landmarks.size(), this.maxLandmarks);
            List<List<Map<String, Object>>> result = new ArrayList<>();
            for (int person = 0; person < personCount; person++) {
                this.activeIndices.add(person);
                List<?> points = landmarks.get(person);
                List smoothedPoints = new ArrayList();
                int size = points.size();
                for (int joint = 0; joint < size; joint++) {
                    Object point = points.get(joint);
                    String key = "p" + person + "_j" + joint;
                    TripleFilter tripleFilter = this.filters.get(key);
                    // A filter is created the first time a person and joint pair appears; its
                    // first input comes back unchanged, and with no previous value yet the gate
                    // below is skipped.
                    if (tripleFilter == null) {
                        tripleFilter = new TripleFilter();
                        this.filters.put(key, tripleFilter);
                    }
                    Triple<Float, Float, Float> smoothed = tripleFilter.filter(readFloat(point, "x"), readFloat(point, "y"), readFloat(point, "z"));
                    float x = smoothed.getFirst();
                    float y = smoothed.getSecond();
                    float z = smoothed.getThird();
                    Triple<Float, Float, Float> previous = this.previousValues.get(key);
                    if (previous != null) {
                        float dx = x - previous.component1();
                        float dy = y - previous.component2();
                        float dz = z - previous.component3();
                        // The distance is taken between the filtered point and the last output.
                        // With threshold 0.15 and maxMisses 3, a joint that stays 0.3 away is held
                        // for two frames (misses 1 and 2) and accepted on the third, which resets
                        // the count; the filter keeps absorbing raw input meanwhile.
                        if ((float) Math.sqrt(dx * dx + dy * dy + dz * dz) > this.threshold) {
                            int misses = this.missCounts.getOrDefault(key, 0).intValue() + 1;
                            this.missCounts.put(key, misses);
                            // With maxMisses of 1 or less no point is ever held, since misses is
                            // at least 1 here.
                            if (misses < this.maxMisses) {
                                x = previous.component1();
                                y = previous.component2();
                                z = previous.component3();
                            } else {
                                this.missCounts.put(key, 0);
                            }
                        } else {
                            this.missCounts.put(key, 0);
                        }
                    }
                    // Stores the held value when a jump was rejected, so the next frame's distance
                    // is measured from the held position.
                    this.previousValues.put(key, new Triple<>(Float.valueOf(x), Float.valueOf(y), Float.valueOf(z)));
                    smoothedPoints.add(MapsKt.mapOf(TuplesKt.to("x", Float.valueOf(x)),
                            TuplesKt.to("y", Float.valueOf(y)),
                            TuplesKt.to("z", Float.valueOf(z)),
                            TuplesKt.to("visibility", Float.valueOf(readOptionalFloat(point, "visibility"))),
                            TuplesKt.to("presence", Float.valueOf(readOptionalFloat(point, "presence")))));
                }
                result.add(smoothedPoints);
            }
            // Pruning runs right after activeIndices was refreshed, so it drops filters of persons
            // beyond this frame's count.
            if (++this.frameCount % 100 == 0) {
                pruneStaleFilters();
            }
            return result;
        } catch (Exception e) {
            Log.e(TAG, "骨架平滑处理失败", e);
            ArrayList list = new ArrayList(CollectionsKt.collectionSizeOrDefault(landmarks, 10));
            for (List<?> points : landmarks) {
                Collection collection = new ArrayList(CollectionsKt.collectionSizeOrDefault(points, 10));
                for (Object point : points) {
                    collection.add(MapsKt.mapOf(TuplesKt.to("x", Float.valueOf(readFloat(point, "x"))),
                            TuplesKt.to("y", Float.valueOf(readFloat(point, "y"))),
                            TuplesKt.to("z", Float.valueOf(readFloat(point, "z"))),
                            TuplesKt.to("visibility", Float.valueOf(readOptionalFloat(point, "visibility"))),
                            TuplesKt.to("presence", Float.valueOf(readOptionalFloat(point, "presence")))));
                }
                list.add(collection);
            }
            return list;
        }
    }
}
