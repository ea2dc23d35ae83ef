/*
 * Runnable that starts the game inside a given container by calling GameActivity.loadGame;
 * ActivationScreen takes this type as its after-activation callback.
 */
package app.garden;

import android.widget.FrameLayout;

import com.valdeno.xueyizhao.GameActivity;

public final class AddContainerTask implements Runnable {
    public final GameActivity activity;
    public final FrameLayout container;

    public AddContainerTask(GameActivity activity, FrameLayout container) {
        this.activity = activity;
        this.container = container;
    }

    @Override
    public final void run() {
        this.activity.loadGame(this.container);
    }
}
