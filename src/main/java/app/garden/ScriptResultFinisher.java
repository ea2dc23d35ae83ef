package app.garden;

import android.webkit.ValueCallback;

import com.valdeno.xueyizhao.GameActivity;

public final class ScriptResultFinisher implements ValueCallback<String> {
    public final GameActivity activity;

    public ScriptResultFinisher(GameActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onReceiveValue(String result) {
        // evaluateJavascript returns JSON text, so only a boolean true keeps the activity. A null
        // result also finishes it.
        if (!"true".equals(result) && !activity.isFinishing()) {
            activity.finish();
        }
    }
}
