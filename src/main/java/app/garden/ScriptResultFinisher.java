package app.garden;

import android.webkit.ValueCallback;

import com.valdeno.xueyizhao.GameActivity;

public final class ScriptResultFinisher implements ValueCallback {
    public final GameActivity activity;

    public ScriptResultFinisher(GameActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onReceiveValue(Object value) {
        String result = (String) value;
        GameActivity activity = this.activity;
        // evaluateJavascript returns JSON text, so only a boolean true keeps the activity. A null
        // result also finishes it.
        if (!"true".equals(result) && !activity.isFinishing()) {
            activity.finish();
        }
    }
}
