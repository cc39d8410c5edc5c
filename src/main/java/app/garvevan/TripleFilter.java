/*
 * Smooths an x, y, z point by feeding each coordinate to its own SmoothingFilter; the three axes
 * share no state.
 */
package app.garvevan;

import kotlin.Triple;

public final class TripleFilter {

    /**
     * Mask 3 selects both defaults, so the 0.0 arguments are ignored: minCutoff 0.001 and beta
     * 0.15.
     */
    public final SmoothingFilter xFilter = new SmoothingFilter(0.0f, 0.0f, 3, null);

    public final SmoothingFilter yFilter = new SmoothingFilter(0.0f, 0.0f, 3, null);

    public final SmoothingFilter zFilter = new SmoothingFilter(0.0f, 0.0f, 3, null);

    public final void reset() {
        this.xFilter.reset();
        this.yFilter.reset();
        this.zFilter.reset();
    }

    public final Triple<Float, Float, Float> filter(float x, float y, float z) {
        return new Triple<>(Float.valueOf(this.xFilter.filter(x)), Float.valueOf(this.yFilter.filter(y)), Float.valueOf(this.zFilter.filter(z)));
    }
}
