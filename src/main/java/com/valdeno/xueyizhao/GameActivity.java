/*
 * Shows a first-run activation screen with a 3x4 on-screen keypad for a six-digit code, or, once
 * the stored "activated" preference is true, a full-screen WebView game. On the activation path,
 * every keypad button and the ActivationScreen share the same input and message views, and
 * AddContainerTask, which holds the root layout, is handed to ActivationScreen as its callback.
 * After loadGame runs, a non-null webView switches the activity into game mode. Key presses are
 * forwarded to page script, Back is decided by the page, and pause, resume and destroy are passed
 * on to the WebView and its SpeechBridge.
 */
package com.valdeno.xueyizhao;

import app.garden.AddContainerTask;
import app.garden.ActivationScreen;
import app.garden.GameWebViewClient;
import app.garden.InsetsPaddingListener;
import app.garden.KeyClickListener;
import app.garden.ReleaseTtsTask;
import app.garden.ScriptResultFinisher;
import app.garden.SpeechBridge;
import app.garden.WindowHelper;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.io.IOException;
import java.io.InputStream;

public final class GameActivity extends Activity {

    /**
     * Null until loadGame runs; the key, back and lifecycle methods test it to tell game mode from
     * activation mode.
     */
    public WebView webView;
    /**
     * Created together with webView and exposed to page script under the name GardenReader.
     */
    public SpeechBridge bridge;

    @Override
    public final void onCreate(Bundle state) {
        super.onCreate(state);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF284236);
        // On API 30 and above, the window no longer fits system windows, and window insets go to
        // InsetsPaddingListener on the root instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowHelper.disableFitSystemWindows(getWindow());
            root.setOnApplyWindowInsetsListener(new InsetsPaddingListener());
        }
        setContentView(root);
        // Built before the preference check but used only on the activation path, where
        // ActivationScreen receives it together with the root it holds.
        AddContainerTask onActivated = new AddContainerTask(this, root);

        SharedPreferences preferences =
            getSharedPreferences("activation", MODE_PRIVATE);
        // Reads the private "activation" preferences; the false default means a fresh install
        // always starts on the activation screen.
        if (preferences.getBoolean("activated", false)) {
            loadGame(root);
            return;
        }

        ActivationScreen activation =
            new ActivationScreen(this, preferences, onActivated);
        LinearLayout main = new LinearLayout(this);
        main.setGravity(Gravity.CENTER_VERTICAL);
        main.setBackgroundColor(0xFF173E30);
        int width = getResources().getDisplayMetrics().widthPixels;
        int height = getResources().getDisplayMetrics().heightPixels;
        // Padding scales with the display, so 1920x1080 pixels gives 87 px left and right and 38
        // px top and bottom.
        main.setPadding(width / 22, height / 28, width / 22, height / 28);
        root.addView(main, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout left = new LinearLayout(this);
        left.setOrientation(LinearLayout.VERTICAL);
        left.setGravity(Gravity.CENTER_VERTICAL);
        left.setPadding(0, 0, activation.dp(16.0F), 0);
        // Zero width with weight 1, as the scroll view also has, splits the remaining width
        // equally between the two columns.
        main.addView(left,
            new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.MATCH_PARENT, 1));

        activation.addToLayout(left,
            activation.createText("玩一关学一招", 28, 0xFFFFFFFF, true),
                    0, ViewGroup.LayoutParams.WRAP_CONTENT);
        activation.addToLayout(left,
            activation.createText(
                "微信扫码关注“示例工作室”", 18, 0xFFFFFFFF, false),
                    8, ViewGroup.LayoutParams.WRAP_CONTENT);

        ImageView qr = new ImageView(this);
        qr.setContentDescription("示例工作室微信公众号二维码");
        qr.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Try-with-resources closes the asset stream; a missing or unreadable asset is rethrown
        // unchecked, so onCreate fails instead of showing an empty image.
        try (InputStream input =
            getAssets().open("official-account.png")) {
            qr.setImageBitmap(BitmapFactory.decodeStream(input));
        } catch (IOException failure) {
            throw new IllegalStateException(failure);
        }
        // Clamps a third of the screen height to 86..180: 540 dp gives 180, 720 dp gives 240 and
        // then 180, 240 dp gives 80 and then 86.
        int qrSize = Math.min(180,
            Math.max(86,
                getResources().getConfiguration().screenHeightDp / 3));
        activation.addToLayout(left, qr, 6, qrSize);
        activation.addToLayout(left,
            activation.createText("发送“玩一关学一招”，领取六位动态密码。",
                    17, 0xFFFFFFFF, false),
                    6, ViewGroup.LayoutParams.WRAP_CONTENT);

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        main.addView(scroll, new LinearLayout.LayoutParams(
            0, ViewGroup.LayoutParams.MATCH_PARENT, 1));

        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setGravity(Gravity.CENTER_VERTICAL);
        form.setPadding(activation.dp(10.0F), activation.dp(4.0F),
                activation.dp(10.0F), activation.dp(4.0F));
        scroll.addView(form);

        activation.addToLayout(form,
            activation.createText("首次激活", 24, 0xFFFFFFFF, true),
                    0, ViewGroup.LayoutParams.WRAP_CONTENT);
        activation.addToLayout(form,
            activation.createText(
                "方向键选数字，确定键输入", 16, 0xFFFFFFFF, false),
                    2, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The field cannot take focus or clicks, so no soft keyboard opens and D-pad focus stays
        // on the keypad; text reaches it only through the key handlers.
        activation.input = new EditText(this);
        activation.input.setFocusable(false);
        activation.input.setClickable(false);
        // With state saving off, a recreated activity does not restore partly typed digits.
        activation.input.setSaveEnabled(false);
        activation.input.setHint("六位动态密码");
        activation.input.setTextColor(0xFFFFFFFF);
        activation.input.setHintTextColor(0xFFCFE4CA);
        activation.input.setSingleLine(true);
        activation.addToLayout(form, activation.input, 1, 44);
        // Starts empty and hidden; the polite live region lets accessibility services announce its
        // text when it changes.
        activation.message = activation.createText("", 15, 0xFFFFCE89, false);
        activation.message.setVisibility(View.GONE);
        activation.message.setAccessibilityLiveRegion(
            View.ACCESSIBILITY_LIVE_REGION_POLITE);
        activation.addToLayout(form, activation.message, 1,
            ViewGroup.LayoutParams.WRAP_CONTENT);

        // Row-major keypad labels, so index is row * 3 + column; index 9 is delete and index 11 is
        // activate.
        String[] keys = new String[] {
            "1", "2", "3", "4", "5", "6", "7", "8", "9", "删除", "0", "激活"
        };
        Button[] buttons = new Button[keys.length];
        for (int row = 0; row < 4; row++) {
            LinearLayout line = new LinearLayout(this);
            activation.addToLayout(form, line, 3, 45);
            for (int column = 0; column < 3; column++) {
                int index = row * 3 + column;
                String key = keys[index];
                Button button = new Button(this);
                buttons[index] = button;
                button.setId(View.generateViewId());
                button.setText(key);
                button.setTextSize(19);
                button.setTextColor(0xFF1D3528);
                button.setFocusable(true);
                button.setPadding(0, 0, 0, 0);
                StateListDrawable background = new StateListDrawable();
                // The state list uses the first matching entry, so the focused entry must come
                // before the empty state set, which matches every state.
                background.addState(new int[] {
                    android.R.attr.state_focused
                }, activation.createBackground(0xFFFFBA48, true));
                background.addState(new int[] {
                }, activation.createBackground(0xFFF7F5DF, false));
                button.setBackground(background);
                LinearLayout.LayoutParams buttonLayout = new LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.MATCH_PARENT, 1);
                buttonLayout.setMargins(
                    activation.dp(2.0F), 0, activation.dp(2.0F), 0);
                line.addView(button, buttonLayout);
                // Each listener gets the button's label as its key, so the delete and activate
                // labels double as commands.
                button.setOnClickListener(new KeyClickListener(activation, key));
            }
        }
        // Wire D-pad focus between neighbouring keys of the 3x4 keypad.
        for (int index = 0; index < buttons.length; index++) {
            View current = buttons[index];
            // Edge keys point back to themselves so focus never leaves the keypad. For example,
            // index 4 links left 3, right 5, up 1 and down 7, while index 9 keeps itself for left
            // and down.
            int column = index % 3;
            current.setNextFocusLeftId(buttons[column == 0 ?
                index : index - 1].getId());
            current.setNextFocusRightId(buttons[column == 2 ?
                index : index + 1].getId());
            current.setNextFocusUpId(buttons[index < 3 ?
                index : index - 3].getId());
            current.setNextFocusDownId(buttons[index > 8 ?
                index : index + 3].getId());
        }
        // The last key is the activate button, which the activation screen keeps.
        activation.confirmButton = buttons[buttons.length - 1];
        // Initial focus goes to the "1" key so a D-pad user can start at once.
        buttons[0].requestFocus();
    }

    public final void loadGame(FrameLayout root) {
        // Repeat calls return early, so at most one WebView and one bridge ever exist.
        // removeAllViews then drops the activation layout.
        if (webView != null) {
            return;
        }
        root.removeAllViews();
        webView = new WebView(this);
        bridge = new SpeechBridge(webView);
        // Registered before loadUrl because an injected interface becomes visible only to pages
        // loaded after it is added.
        webView.addJavascriptInterface(bridge, "GardenReader");
        webView.setBackgroundColor(0xFF284236);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowFileAccess(false);
        webView.getSettings().setAllowContentAccess(false);
        // Lets page audio and media start without a tap, since the D-pad keys are turned into
        // script calls instead of touches.
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        webView.setWebViewClient(new GameWebViewClient(this));
        root.addView(webView);
        webView.loadUrl("https://garden.invalid/index.html");
    }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        if (webView == null) {
            // Before the game loads, keys go through normal dispatch, which drives keypad focus
            // navigation.
            return super.dispatchKeyEvent(event);
        }
        int code = event.getKeyCode();
        String gardenKey;
        // Only the four arrows and three confirm keys are mapped to the fixed names the page
        // expects; every other key is dispatched normally.
        if (code == KeyEvent.KEYCODE_DPAD_LEFT) {
            gardenKey = "Left";
        } else if (code == KeyEvent.KEYCODE_DPAD_RIGHT) {
            gardenKey = "Right";
        } else if (code == KeyEvent.KEYCODE_DPAD_UP) {
            gardenKey = "Up";
        } else if (code == KeyEvent.KEYCODE_DPAD_DOWN) {
            gardenKey = "Down";
        } else if (code == KeyEvent.KEYCODE_DPAD_CENTER ||
                   code == KeyEvent.KEYCODE_BUTTON_A ||
                   code == KeyEvent.KEYCODE_ENTER) {
            gardenKey = "Enter";
        } else {
            return super.dispatchKeyEvent(event);
        }
        // Forward key presses to the page; Enter is not repeated while held.
        if (event.getAction() == KeyEvent.ACTION_DOWN && (
            !"Enter".equals(gardenKey) ||
            event.getRepeatCount() == 0)) {
            // The guard makes the call do nothing when the page defines no gardenTvKey. The key
            // names are fixed literals, so joining them into the script needs no escaping.
            webView.evaluateJavascript(
                "window.gardenTvKey && window.gardenTvKey('" +
                    gardenKey + "')", null);
        }
        // Both down and up events of mapped keys are consumed, so WebView focus navigation never
        // also reacts to them.
        return true;
    }

    @Override
    public final void onBackPressed() {
        if (webView == null) {
            super.onBackPressed();
            return;
        }
        // The double negation turns the page's reply into a boolean; that result, with this
        // activity, goes to ScriptResultFinisher.
        webView.evaluateJavascript(
            "!!(window.gardenTvBack && window.gardenTvBack())",
                new ScriptResultFinisher(this));
    }

    @Override
    public final void onPause() {
        if (webView != null) {
            // The bridge is marked busy and its track released before the page hears the pause
            // event and the WebView is paused.
            bridge.busy = true;
            bridge.releaseTrack();
            webView.evaluateJavascript(
                "window.dispatchEvent(new Event('gardenpause'))", null);
            webView.onPause();
        }
        // super.onPause runs last, after the WebView is paused, and onResume below calls super
        // first, mirroring it.
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (webView == null) {
            return;
        }
        // Clears the busy flag set in onPause, then resumes the WebView before telling the page.
        bridge.busy = false;
        webView.onResume();
        webView.evaluateJavascript(
            "window.dispatchEvent(new Event('gardenresume'))", null);
    }

    @Override
    public final void onDestroy() {
        if (webView != null) {
            // The interface is removed and the bridge marked closed first, so later page calls
            // find nothing to reach.
            webView.removeJavascriptInterface("GardenReader");
            bridge.closed = true;
            bridge.releaseTrack();
            // The TTS release task is queued before shutdown; shutdown still runs tasks already
            // submitted but refuses new ones.
            bridge.executor.execute(new ReleaseTtsTask(bridge));
            bridge.executor.shutdown();
            // The WebView is detached from its parent before destroy.
            FrameLayout parent = (FrameLayout) webView.getParent();
            parent.removeView(webView);
            webView.destroy();
        }
        super.onDestroy();
    }
}
