/*
 * Holds the activation screen's shared state and its small view-building helpers: the activity,
 * the preferences, the callback run after a successful activation, and the confirm button, input
 * field and message view that KeyClickListener reads and updates. Sizes passed to the helpers are
 * density-independent pixels converted through dp.
 */
package app.garden;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class ActivationScreen {
    public final Activity activity;
    public final Runnable onActivated;
    /**
     * Stores the failures, retryAt and activated keys that KeyClickListener writes.
     */
    public final SharedPreferences prefs;
    /**
     * KeyClickListener dereferences confirmButton, input and message without null checks, so all
     * three must be assigned before any key is clicked.
     */
    public Button confirmButton;
    public EditText input;
    public TextView message;

    public ActivationScreen(Activity activity, SharedPreferences prefs, AddContainerTask onActivated) {
        this.activity = activity;
        this.prefs = prefs;
        this.onActivated = onActivated;
    }

    public final int dp(float value) {
        // Scales by screen density and rounds, so at a density of 2.75, dp(9) gives round(24.75) =
        // 25 pixels.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    public final GradientDrawable createBackground(int color, boolean bordered) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(9));
        if (bordered) {
            drawable.setStroke(dp(1), 0xFFA9BCAE);
        }
        return drawable;
    }

    public final TextView createText(String content, int textSize, int color, boolean bold) {
        TextView view = new TextView(activity);
        view.setText(content);
        view.setTextSize(textSize);
        view.setTextColor(color);
        view.setIncludeFontPadding(true);
        if (bold) {
            view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        }
        return view;
    }

    public final void addToLayout(LinearLayout parent, View child, int topMargin, int height) {
        // Negative heights are layout constants such as MATCH_PARENT (-1) or WRAP_CONTENT (-2) and
        // pass through unchanged; any other value is converted from dp.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height < 0 ? height : dp(height));
        params.topMargin = dp(topMargin);
        parent.addView(child, params);
    }
}
