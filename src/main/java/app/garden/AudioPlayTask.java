/*
 * Plays one synthesized clip on the main thread. It builds a mono float-PCM static AudioTrack
 * sized to the samples, writes them all, starts playback and hands over to
 * SpeechBridge.waitForPlayback to report completion. A short write or a runtime failure reports
 * failure through notifyResult instead.
 */
package app.garden;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.SystemClock;
import android.util.Log;

import com.k2fsa.sherpa.onnx.GeneratedAudio;

public final class AudioPlayTask implements Runnable {
    public final SpeechBridge bridge;
    public final GeneratedAudio audio;
    public final int generation;

    public AudioPlayTask(SpeechBridge bridge, int generation, GeneratedAudio audio) {
        this.bridge = bridge;
        this.generation = generation;
        this.audio = audio;
    }

    @Override
    public final void run() {
        // A newer request or a stop has changed the bridge's generation, so this clip is stale and
        // is dropped without sending any event.
        if (bridge.generation != generation) {
            return;
        }
        try {
            int sampleRate = audio.getSampleRate();
            float[] samples = audio.getSamples();
            AudioFormat format = new AudioFormat.Builder()
                    .setSampleRate(sampleRate)
                    .setEncoding(AudioFormat.ENCODING_PCM_FLOAT)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build();
            bridge.track = new AudioTrack.Builder()
                    .setAudioFormat(format)
                    .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                    .setTransferMode(AudioTrack.MODE_STATIC)
                    .setBufferSizeInBytes(samples.length * Float.BYTES)
                    .build();
            // In static mode the whole clip must fit in the buffer, so a short write means the
            // clip could not be loaded.
            if (bridge.track.write(samples, 0, samples.length, AudioTrack.WRITE_BLOCKING) != samples.length) {
                bridge.notifyResult(generation, false);
                return;
            }
            bridge.track.setVolume(0.88f);
            bridge.track.play();
            // The deadline is four seconds beyond the clip length: 48000 samples at 24000 Hz give
            // 2000 ms, so polling gives up 6000 ms after playback starts.
            bridge.waitForPlayback(generation, samples.length, SystemClock.uptimeMillis() + 4000L + (samples.length * 1000L / sampleRate));
        } catch (RuntimeException e) {
            Log.e("GardenReader", "Playback failed", e);
            bridge.notifyResult(generation, false);
        }
    }
}
