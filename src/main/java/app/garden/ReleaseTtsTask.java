package app.garden;

public final class ReleaseTtsTask implements Runnable {
    public final SpeechBridge bridge;

    public ReleaseTtsTask(SpeechBridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public final void run() {
        // Drops the cached clip so it can be collected even when no engine exists.
        bridge.lastAudio = null;
        if (bridge.tts != null) {
            bridge.tts.release();
        }
    }
}
