/*
 * One-dimensional filter whose gain shrinks as the input stays still; state persists between
 * filter calls until reset.
 */
package app.garvevan;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * One-dimensional recursive smoothing filter. When the input has stayed nearly constant for
 * several samples, the process noise is lowered and the measurement noise raised so the output
 * holds steadier.
 */
public final class SmoothingFilter {
    public final float beta;
    public float derivative;
    public boolean initialized;
    public float lastInput;
    public final float minCutoff;
    public float smoothedValue;
    public int stableCount;
    public final int stabilityWindow = 5;
    public final float threshold = 0.015f;

    public SmoothingFilter(float minCutoff, float beta) {
        this.minCutoff = minCutoff;
        this.beta = beta;
        this.derivative = 1.0f;
    }

    public float filter(float value) {
        if (!this.initialized) {
            this.smoothedValue = value;
            this.lastInput = value;
            this.derivative = 1.0f;
            this.initialized = true;
            return value;
        }
        float delta = Math.abs(value - this.lastInput);
        this.lastInput = value;
        // Rises by 1 per step that moves less than 0.015 (capped at 15) and falls by 2 otherwise
        // (floored at 0), so stability is slow to gain and quick to lose.
        this.stableCount = delta < this.threshold
                ? Math.min(this.stableCount + 1, this.stabilityWindow * 3)
                : Math.max(0, this.stableCount - 2);
        boolean stable = this.stableCount >= this.stabilityWindow;
        // At stableCount 5 the weight is 0.5, scaling cutoff by 0.15 and beta by 2; from 10 on,
        // weight 1 scales cutoff by 0.05 and beta by 3, lowering the gain.
        float weight = stable ? Math.min(1.0f, (float) this.stableCount / (this.stabilityWindow * 2)) : 0.0f;
        float cutoff = this.minCutoff;
        float currentBeta = this.beta;
        if (stable) {
            cutoff *= (1.0f - weight) * 0.2f + 0.05f;
            currentBeta *= weight * 2.0f + 1.0f;
        }
        // With minCutoff 0.001 and beta 0.15 right after initialization, predicted is 1.001 and
        // gain about 0.87, so the output moves 87% toward the input and derivative becomes about
        // 0.13.
        float predicted = this.derivative + cutoff;
        float gain = predicted / (currentBeta + predicted);
        this.smoothedValue = this.smoothedValue + (value - this.smoothedValue) * gain;
        this.derivative = (1.0f - gain) * predicted;
        return this.smoothedValue;
    }

    /**
     * Returns to the uninitialized state, so the next filter call re-seeds from its input.
     */
    public void reset() {
        this.smoothedValue = 0.0f;
        this.derivative = 1.0f;
        this.initialized = false;
        this.lastInput = 0.0f;
        this.stableCount = 0;
    }

    public SmoothingFilter(float minCutoff, float beta, int defaultsMask, DefaultConstructorMarker defaultConstructorMarker) {
        this((defaultsMask & 1) != 0 ? 0.001f : minCutoff, (defaultsMask & 2) != 0 ? 0.15f : beta);
    }
}
