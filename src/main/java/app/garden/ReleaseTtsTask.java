package app.garden;

public final class ReleaseTtsTask implements Runnable {
    public final SpeechBridge bridge;

    public ReleaseTtsTask(SpeechBridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public final void run() {
        SpeechBridge speechBridge = bridge;
        // Drops the cached clip so it can be collected even when no engine exists.
        speechBridge.lastAudio = null;
        if (speechBridge.tts != null) {
            speechBridge.tts.release();
        }
    }
}
