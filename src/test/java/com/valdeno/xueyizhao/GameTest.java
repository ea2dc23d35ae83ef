/*
 * Launches GameActivity already activated and checks the game side. This covers the WebView that
 * serves only the bundled page, remote keys and Back forwarded to the page as scripts, and pause
 * and resume events. It also covers the SpeechBridge, which answers each request with a
 * gardenvoice event. The ShadowWebView records the last script and its callback, and tests read
 * these after each action. Speech work runs on the bridge's executor and reaches the page through
 * the main looper, so scripts() and settle() drive both.
 */
package com.valdeno.xueyizhao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;
import android.widget.Button;

import app.garden.SpeechBridge;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class GameTest {
    /**
     * Dispatched on every resume, including the launch in setup. It seeds scripts(), and finding
     * it still last shows that a test caused no new script.
     */
    private static final String RESUME = "window.dispatchEvent(new Event('gardenresume'))";
    private ActivityController<GameActivity> controller;
    private GameActivity activity;
    private ShadowWebView web;

    @Before
    public void launch() {
        // Must be stored before the activity is built so the launch skips the keypad and loads the
        // game.
        RuntimeEnvironment.getApplication().getSharedPreferences("activation", Context.MODE_PRIVATE).edit().putBoolean("activated", true).commit();
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        activity = controller.get();
        web = shadowOf(activity.webView);
    }

    /**
     * A top-level GET without headers, so only the URL differs between calls.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /**
     * Returns whether the activity consumed the key; repeat is the auto-repeat count.
     */
    private boolean key(int code, int repeat) {
        return activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, repeat));
    }

    /** Runs the main thread's tasks one at a time until the page gets a gardenvoice, and returns
     * every script evaluated meanwhile. */
    private List<String> scripts() throws Exception {
        // Seeded with the script from setup so that it is not reported; subList drops the seed. A
        // script equal to the one before it is recorded once.
        List<String> seen = new ArrayList<>(List.of(RESUME));
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline && !seen.get(seen.size() - 1).contains("gardenvoice")) {
            // When the main looper has nothing scheduled, the loop sleeps 20 ms for the speech
            // thread to post, for up to 20 seconds in all.
            if (shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero()) {
                Thread.sleep(20);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
            String last = web.getLastEvaluatedJavascript();
            if (!last.equals(seen.get(seen.size() - 1))) {
                seen.add(last);
            }
        }
        return seen.subList(1, seen.size());
    }

    /** Lets the speech thread finish its queue, then runs what it handed to the main thread. */
    private void settle() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        // Waiting on a no-op submitted now returns once the executor has reached it, and the
        // second idle runs what it posted meanwhile.
        activity.bridge.executor.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String voice(int id, boolean ok) {
        return "window.dispatchEvent(new CustomEvent('gardenvoice',{detail:{id:" + id + ",ok:" + ok + "}}))";
    }

    @Test
    public void activatedLaunchLoadsTheGame() {
        assertTrue(ActivationTest.find(activity.getWindow().getDecorView(), Button.class, new ArrayList<>()).isEmpty());
        // The game page comes from the garden.invalid host, which the client below answers from
        // the game.html asset.
        assertEquals("https://garden.invalid/index.html", web.getLastLoadedUrl());
        assertSame(activity.bridge, web.getJavascriptInterface("GardenReader"));
    }

    @Test
    public void servesOnlyTheGamePage() throws Exception {
        WebViewClient client = web.getWebViewClient();
        WebResourceResponse page = client.shouldInterceptRequest(activity.webView, request("https://garden.invalid/index.html"));
        assertEquals("text/html", page.getMimeType());
        try (InputStream body = page.getData(); InputStream asset = activity.getAssets().open("game.html")) {
            assertEquals(new String(asset.readAllBytes(), StandardCharsets.UTF_8), new String(body.readAllBytes(), StandardCharsets.UTF_8));
        }
        // Other URLs get a response without data instead of null, and navigating away from the
        // page is refused.
        assertNull(client.shouldInterceptRequest(activity.webView, request("https://example.invalid/a.js")).getData());
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("https://example.invalid/")));
    }

    @Test
    public void remoteKeysReachThePage() {
        int[] codes = {KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN,
                KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_DPAD_CENTER};
        // Enter, gamepad A and D-pad center all reach the page as Enter.
        String[] names = {"Left", "Right", "Up", "Down", "Enter", "Enter", "Enter"};
        for (int i = 0; i < codes.length; i++) {
            // Blanks the recorded script so each assertion sees only what this key produced.
            activity.webView.evaluateJavascript("", null);
            assertTrue(key(codes[i], 0));
            assertEquals("window.gardenTvKey && window.gardenTvKey('" + names[i] + "')", web.getLastEvaluatedJavascript());
        }
        activity.webView.evaluateJavascript("", null);
        assertTrue(key(KeyEvent.KEYCODE_ENTER, 1));
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT)));
        key(KeyEvent.KEYCODE_BACK, 0);
        assertFalse(key(KeyEvent.KEYCODE_1, 0));
        // The script is still blank, so a repeated Enter, a key-up, Back and a digit key sent
        // nothing, and the digit key went unconsumed.
        assertEquals("", web.getLastEvaluatedJavascript());
        // Unlike Enter, a held direction key repeats to the page.
        assertTrue(key(KeyEvent.KEYCODE_DPAD_LEFT, 1));
        assertEquals("window.gardenTvKey && window.gardenTvKey('Left')", web.getLastEvaluatedJavascript());
    }

    @Test
    public void backAsksThePage() {
        activity.onBackPressed();
        assertEquals("!!(window.gardenTvBack && window.gardenTvBack())", web.getLastEvaluatedJavascript());
        // The page's answer arrives as a string: "true" keeps the activity, while null or "false"
        // finishes it.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(activity.isFinishing());
        web.getLastEvaluatedJavascriptCallback().onReceiveValue(null);
        assertTrue(activity.isFinishing());
        // A fresh launch is needed because the first activity is already finishing.
        launch();
        activity.onBackPressed();
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pauseAndResumeReachThePage() throws Exception {
        controller.pause();
        assertEquals("window.dispatchEvent(new Event('gardenpause'))", web.getLastEvaluatedJavascript());
        // Speech requested while paused produces no script and leaves generation at 0.
        activity.bridge.speak(1, "你好世界");
        settle();
        assertEquals(0, activity.bridge.generation);
        controller.resume();
        assertEquals(RESUME, web.getLastEvaluatedJavascript());
    }

    @Test
    public void readsASentenceAloud() throws Exception {
        activity.bridge.speak(7, "你好世界");
        List<String> seen = scripts();
        // Exactly one script, the success event for id 7, is evaluated between the request and its
        // answer.
        assertEquals(List.of(voice(7, true)), seen);
    }

    @Test
    public void refusesEmptyLongAndUnnumberedRequests() throws Exception {
        activity.bridge.speak(0, "你好");
        settle();
        // Id 0 gets no answer at all, so the last script is still the resume event.
        assertEquals(RESUME, web.getLastEvaluatedJavascript());
        activity.bridge.speak(2, "");
        settle();
        assertEquals(voice(2, false), web.getLastEvaluatedJavascript());
        // 2049 characters exceeds the accepted length, so request 3 fails like the empty one.
        activity.bridge.speakIn(3, "a".repeat(2049), "en");
        settle();
        assertEquals(voice(3, false), web.getLastEvaluatedJavascript());
    }

    @Test
    public void stopAndNewerRequestsCancelOlderOnes() throws Exception {
        SpeechBridge bridge = activity.bridge;
        bridge.speak(1, "你好世界");
        // Stopping id 1 before it is heard sends no event for it.
        bridge.stop(1);
        settle();
        assertEquals(0, bridge.generation);
        assertEquals(RESUME, web.getLastEvaluatedJavascript());
        bridge.speak(2, "学而时习之");
        bridge.speakMath(3, "a^2 + b^2 = c^2");
        // Request 3 supersedes 2, so only 3 reports success.
        assertEquals(List.of(voice(3, true)), scripts());
    }

    @Test
    public void destroyClosesTheBridge() {
        SpeechBridge bridge = activity.bridge;
        // Destroying removes GardenReader from the page, closes the bridge, shuts its executor
        // down and destroys the WebView.
        controller.pause().stop().destroy();
        assertNull(web.getJavascriptInterface("GardenReader"));
        assertTrue(bridge.closed);
        assertTrue(bridge.executor.isShutdown());
        assertTrue(web.wasDestroyCalled());
    }
}
