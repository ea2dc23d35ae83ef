/*
 * Runs on the main thread to end a request if it is still current. Mode 0 silently releases
 * playback; any other mode reports failure to the page.
 */
package app.garden;

public final class StopTask implements Runnable {
    public final int generation;
    public final int mode;
    public final SpeechBridge bridge;

    public StopTask(SpeechBridge bridge, int generation, int mode) {
        this.mode = mode;
        this.bridge = bridge;
        this.generation = generation;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                stopIfCurrent();
                break;
            default:
                failIfCurrent();
                break;
        }
    }

    private void stopIfCurrent() {
        if (bridge.generation == generation) {
            // No event is sent here; resetting the generation makes in-flight work for this
            // request drop itself.
            bridge.releaseTrack();
        }
    }

    private void failIfCurrent() {
        this.bridge.notifyResult(this.generation, false);
    }
}
