// Stand-in for the offline speech engine's settings, which no reachable registry serves: only the
// members that the app sets. OfflineTts here reads no model files, so these values go unused.
package com.k2fsa.sherpa.onnx

/**
 * Noise scales default to 0 here; sherpa-onnx defaults them to 0.667 and 0.8.
 */
data class OfflineTtsVitsModelConfig(
    var model: String = "",
    var tokens: String = "",
    var lexicon: String = "",
    var noiseScale: Float = 0.0f,
    var noiseScaleW: Float = 0.0f,
)

data class OfflineTtsKokoroModelConfig(
    var model: String = "",
    var tokens: String = "",
    var voices: String = "",
    var lexicon: String = "",
)

data class OfflineTtsModelConfig(
    var vits: OfflineTtsVitsModelConfig = OfflineTtsVitsModelConfig(),
    var kokoro: OfflineTtsKokoroModelConfig = OfflineTtsKokoroModelConfig(),
    var numThreads: Int = 1,
)

data class OfflineTtsConfig(
    var model: OfflineTtsModelConfig = OfflineTtsModelConfig(),
)
