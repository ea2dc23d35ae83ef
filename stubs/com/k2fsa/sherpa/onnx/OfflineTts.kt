// Stand-in for the offline speech engine, which no reachable registry serves. It hands the text to
// Debian's espeak-ng (Mandarin voice cmn), reads no model files and has one voice.
package com.k2fsa.sherpa.onnx

import android.content.res.AssetManager
import java.nio.ByteBuffer
import java.nio.ByteOrder

class GeneratedAudio(
    val samples: FloatArray,
    val sampleRate: Int,
)

class OfflineTts(
    assetManager: AssetManager?,
    config: OfflineTtsConfig,
) {
    fun numSpeakers(): Int = 1

    /**
     * espeak-ng speaks 175 words per minute at speed 1. Its streamed WAV leaves the size fields
     * unfilled, so the rate is read at byte 24 and the 16-bit mono samples after the 44-byte header.
     */
    fun generate(text: String, sid: Int, speed: Float): GeneratedAudio {
        // Ignores sid here; sherpa-onnx uses it to choose the speaker.
        val process = ProcessBuilder(
            "espeak-ng", "-v", "cmn", "-s", Math.round(175 * speed).toString(), "--stdout", text,
        ).redirectError(ProcessBuilder.Redirect.DISCARD).start()
        val wav = process.inputStream.use { it.readBytes() }
        if (process.waitFor() != 0 || wav.size < 44) {
            throw IllegalStateException("espeak-ng failed")
        }
        val buffer = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
        val samples = FloatArray((wav.size - 44) / 2) { buffer.getShort(44 + 2 * it) / 32768.0f }
        return GeneratedAudio(samples, buffer.getInt(24))
    }

    /**
     * Frees nothing here; sherpa-onnx's release frees the native engine.
     */
    fun release() {
    }
}
