/*
 * Carries one speech request through two phases. Mode 0 runs on the main thread: it claims the
 * bridge's generation, validates the text, then queues the same request in mode 1 on the bridge's
 * single background executor. Mode 1 lazily builds the offline engine from bundled assets,
 * synthesizes a clip or reuses the cached one, and posts playback back to the main thread. Any
 * failure is reported through a mode 1 StopTask.
 */
package app.garden;

import android.util.Log;

import com.k2fsa.sherpa.onnx.GeneratedAudio;
import com.k2fsa.sherpa.onnx.OfflineTts;
import com.k2fsa.sherpa.onnx.OfflineTtsConfig;
import com.k2fsa.sherpa.onnx.OfflineTtsKokoroModelConfig;
import com.k2fsa.sherpa.onnx.OfflineTtsVitsModelConfig;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public final class SynthesisTask implements Runnable {
    public final int generation;
    public final int mode;
    public final SpeechBridge bridge;
    public final String text;
    public final float speed;

    public SynthesisTask(SpeechBridge bridge, int generation, String text, float speed, int mode) {
        this.mode = mode;
        this.bridge = bridge;
        this.generation = generation;
        this.text = text;
        this.speed = speed;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                syncSpeak();
                break;
            default:
                generateAsync();
                break;
        }
    }

    private void generateAsync() {
        String modelFile = "piper.onnx";
        if (bridge.generation != generation) {
            return;
        }
        try {
            if (bridge.tts == null) {
                OfflineTtsConfig offlineTtsConfig = new OfflineTtsConfig();
                List<String> files = Arrays.asList(bridge.webView.getContext().getAssets().list("offline-voice"));
                // A VITS voice is used when piper.onnx or icefall.onnx is bundled, with icefall
                // preferred; otherwise the Kokoro files are expected.
                if (files.contains("piper.onnx") || files.contains("icefall.onnx")) {
                    OfflineTtsVitsModelConfig vits = offlineTtsConfig.getModel().getVits();
                    if (files.contains("icefall.onnx")) {
                        modelFile = "icefall.onnx";
                    }
                    vits.setModel("offline-voice/" + modelFile);
                    vits.setTokens("offline-voice/tokens.txt");
                    vits.setLexicon("offline-voice/lexicon.txt");
                    bridge.speakerId = 0;
                    if (files.contains("icefall.onnx")) {
                        vits.setNoiseScale(0.0f);
                        vits.setNoiseScaleW(0.0f);
                    }
                } else {
                    OfflineTtsKokoroModelConfig kokoro = offlineTtsConfig.getModel().getKokoro();
                    kokoro.setModel("offline-voice/model.int8.onnx");
                    kokoro.setTokens("offline-voice/tokens.txt");
                    kokoro.setVoices("offline-voice/voices.bin");
                    kokoro.setLexicon("offline-voice/lexicon-zh.txt,offline-voice/lexicon-us-en.txt");
                    // Speaker 3 is chosen for Kokoro, but it falls back to 0 below if the model
                    // has only one speaker.
                    bridge.speakerId = 3;
                }
                offlineTtsConfig.getModel().setNumThreads(2);
                // The engine is built once and kept on the bridge, so later requests skip model
                // loading.
                bridge.tts = new OfflineTts(bridge.webView.getContext().getAssets(), offlineTtsConfig);
                if (bridge.tts.numSpeakers() == 1) {
                    bridge.speakerId = 0;
                }
            }
            // The generation is checked again because a stop or a newer request may have arrived
            // while the model was loading.
            if (bridge.generation != generation) {
                return;
            }
            // Only a change in text or speed triggers synthesis; repeating the last request
            // replays bridge.lastAudio.
            if (!text.equals(bridge.lastText) || speed != bridge.lastSpeed) {
                GeneratedAudio audio = bridge.tts.generate(text, bridge.speakerId, speed);
                if (audio.getSamples().length == 0) {
                    throw new IllegalStateException("Empty audio");
                }
                bridge.lastAudio = audio;
                bridge.lastText = text;
                bridge.lastSpeed = speed;
            }
            bridge.handler.post(new AudioPlayTask(bridge, generation, bridge.lastAudio));
        } catch (IOException | RuntimeException | LinkageError e) {
            Log.e("GardenReader", "Synthesis failed", e);
            // Failure is reported on the main thread, where notifyResult drops it if the request
            // is no longer current.
            bridge.handler.post(new StopTask(bridge, generation, 1));
        }
    }

    private void syncSpeak() {
        // Requests are refused without any event while the bridge is closed or busy, and the
        // generation must be positive because 0 means idle.
        if (bridge.closed || bridge.busy || generation <= 0) {
            return;
        }
        // Stopping the previous clip before claiming the generation makes any older request's
        // pending work stale.
        bridge.releaseTrack();
        bridge.generation = generation;
        // Text must be 1 to 2048 characters long; otherwise failure is reported at once without
        // reaching the engine.
        if (text == null || text.isEmpty() || text.length() > 2048) {
            bridge.notifyResult(generation, false);
        } else {
            bridge.executor.execute(new SynthesisTask(bridge, generation, text, speed, 1));
        }
    }
}
