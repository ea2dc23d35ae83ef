/*
 * Bridges page JavaScript to offline speech synthesis. The bridge keeps the generation of the
 * current request; synthesis, playback polling and result reporting all compare against it, so
 * stale work drops itself silently. JavaScript calls are reposted to the main-thread handler,
 * synthesis runs on one background thread, and a request that completes or fails ends with a
 * single gardenvoice event carrying its id and success flag.
 */
package app.garden;

import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.k2fsa.sherpa.onnx.GeneratedAudio;
import com.k2fsa.sherpa.onnx.OfflineTts;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class SpeechBridge {
    public boolean busy;
    public boolean closed;
    /**
     * Zero means no active request. The field is volatile because the synthesis thread reads it
     * while the main thread changes it.
     */
    public volatile int generation;
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Holds the last synthesized clip, which is reused when the same text and speed are requested
     * again.
     */
    public GeneratedAudio lastAudio;
    public float lastSpeed;
    public String lastText;
    public int speakerId;
    public AudioTrack track;
    public OfflineTts tts;
    public final WebView webView;

    public SpeechBridge(WebView webView) {
        this.webView = webView;
    }

    public final void releaseTrack() {
        // Resetting the generation to 0 makes any pending poll, playback or synthesis for the old
        // request bail out.
        generation = 0;
        if (track != null) {
            track.release();
            track = null;
        }
    }

    // Polls until all samples have played or the deadline has passed.
    public final void waitForPlayback(int generation, int samples, long deadline) {
        if (this.generation != generation) {
            return;
        }
        // The playback head counts frames, and for this mono output frames equal samples.
        if (track.getPlaybackHeadPosition() >= samples) {
            notifyResult(generation, true);
        } else if (SystemClock.uptimeMillis() >= deadline) {
            notifyResult(generation, false);
        } else {
            // Rechecks 80 ms later on the main thread, carrying the same generation and deadline.
            handler.postDelayed(() -> waitForPlayback(generation, samples, deadline), 80L);
        }
    }

    public final void notifyResult(int generation, boolean ok) {
        if (this.generation != generation) {
            return;
        }
        // Releasing the track first sets the generation to 0, so a second result for the same
        // request is ignored and only one event is sent.
        releaseTrack();
        webView.evaluateJavascript("window.dispatchEvent(new CustomEvent('gardenvoice',{detail:{id:" + generation + ",ok:" + ok + "}}))", null);
    }

    @JavascriptInterface
    public int offlineLanguages() {
        return 1;
    }

    @JavascriptInterface
    public void speak(int generation, String text) {
        // JavaScript interface methods run off the main thread, so each request is posted to the
        // handler and touches bridge state there.
        handler.post(new SynthesisTask(this, generation, text, 1.05f, 0));
    }

    @JavascriptInterface
    public void speakIn(int generation, String text, String language) {
        handler.post(new SynthesisTask(this, generation, text, 1.13f, 0));
    }

    @JavascriptInterface
    public void speakMath(int generation, String latex) {
        handler.post(new SynthesisTask(this, generation, latex, 1.05f, 0));
    }

    @JavascriptInterface
    public void stop(int generation) {
        handler.post(new StopTask(this, generation, 0));
    }
}
