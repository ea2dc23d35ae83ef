/*
 * Alignment output holding a duration, its tiers and a text-grid string.
 */
package com.k2fsa.sherpa.onnx

data class ForcedAlignmentResult(
    val duration: Float,
    val tiers: List<AlignmentTier>,
    val textGrid: String,
) {
    /**
     * Accepts an array; asList returns a list backed by that array rather than a copy.
     */
    constructor(
        duration: Float,
        tiers: Array<AlignmentTier>,
        textGrid: String,
    ) : this(duration, tiers.asList(), textGrid)
}
