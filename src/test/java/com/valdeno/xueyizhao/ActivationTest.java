/*
 * Drives GameActivity without the activation flag that GameTest sets, and checks its keypad: the
 * layout and focus links of its twelve buttons, entry capped at six digits, and how codes are
 * refused, counted and locked out. launch() collects every Button in layout order and reaches the
 * ActivationScreen through the first button's click listener. Tests then press buttons by label
 * and read the screen's input, message and SharedPreferences. The keys failures and retryAt carry
 * the lockout between presses.
 */
package com.valdeno.xueyizhao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import app.garden.ActivationScreen;
import app.garden.KeyClickListener;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivationTest {
    private GameActivity activity;
    private List<View> buttons;
    private ActivationScreen screen;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(GameActivity.class).setup().windowFocusChanged(true).get();
        buttons = find(activity.getWindow().getDecorView(), Button.class, new ArrayList<>());
        // The cast assumes the first button's listener is a KeyClickListener; any other listener
        // fails every test here with a ClassCastException.
        screen = ((KeyClickListener) shadowOf(buttons.get(0)).getOnClickListener()).screen;
    }

    /**
     * Walks depth-first with each parent before its children, so matches come out in layout order,
     * which press and the label assertions rely on. Results go into the caller's list, which is
     * also returned.
     */
    static List<View> find(View view, Class<?> type, List<View> found) {
        if (type.isInstance(view)) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                find(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
        return found;
    }

    /**
     * Labels are matched exactly and every button with a matching label is clicked; a key with no
     * matching button is skipped silently.
     */
    private void press(String keys) {
        for (String key : keys.split(" ")) {
            for (View button : buttons) {
                if (((Button) button).getText().toString().equals(key)) {
                    button.performClick();
                }
            }
        }
    }

    /**
     * Whole seconds since the epoch, the unit the tests compare retryAt against.
     */
    private long now() {
        return System.currentTimeMillis() / 1000;
    }

    @Test
    public void showsKeypadInputAndCode() {
        List<String> labels = new ArrayList<>();
        List<Integer> ids = new ArrayList<>();
        for (View button : buttons) {
            labels.add(((Button) button).getText().toString());
            ids.add(button.getId());
        }
        assertEquals(List.of("1", "2", "3", "4", "5", "6", "7", "8", "9", "删除", "0", "激活"), labels);
        assertEquals("", screen.input.getText().toString());
        assertEquals(View.GONE, screen.message.getVisibility());
        assertNotNull(((ImageView) find(activity.getWindow().getDecorView(), ImageView.class, new ArrayList<>()).get(0)).getDrawable());
        assertEquals(buttons.get(11), screen.confirmButton);
        for (View button : buttons) {
            // Each of the four focus links on every button must name a keypad button's id, so
            // D-pad moves stay within the keypad.
            assertTrue(ids.containsAll(List.of(button.getNextFocusLeftId(), button.getNextFocusRightId(),
                    button.getNextFocusUpId(), button.getNextFocusDownId())));
        }
    }

    @Test
    public void keysMoveFocusBeforeTheGame() {
        View decor = activity.getWindow().getDecorView();
        List<Integer> focus = new ArrayList<>();
        for (int code : new int[] {KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_DOWN,
                KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN}) {
            decor.getViewRootImpl().dispatchInputEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            shadowOf(Looper.getMainLooper()).idle();
            focus.add(buttons.indexOf(decor.findFocus()));
        }
        // The first Right yields 0, not 1, so it only brings focus onto "1". Right then reaches 1
        // ("2"), Down reaches 4 ("5"), 7 ("8") and 10 ("0"), and a last Down on the bottom row
        // stays at 10.
        assertEquals(List.of(0, 1, 4, 7, 10, 10), focus);
    }

    @Test
    public void keypadEditsAtMostSixDigits() {
        // A delete on empty input does nothing and the seventh digit is dropped, leaving 123456.
        press("删除 1 2 3 4 5 6 7");
        assertEquals("123456", screen.input.getText().toString());
        press("删除 删除");
        assertEquals("1234", screen.input.getText().toString());
        press("删除 删除 删除 删除 删除");
        assertEquals("", screen.input.getText().toString());
    }

    @Test
    public void refusesShortAndWrongCodes() {
        press("1 2 激活");
        assertEquals("请输入公众号回复的六位数字。", screen.message.getText().toString());
        assertEquals(View.VISIBLE, screen.message.getVisibility());
        // The earlier 12 is still in the input, so this completes the wrong code 123456. It is
        // cleared, one failure is stored and the button stays enabled; no WebView exists, so the
        // game never loaded.
        press("3 4 5 6 激活");
        assertEquals("", screen.input.getText().toString());
        assertTrue(screen.message.getText().toString().startsWith("密码错误或已过期"));
        assertEquals(1, screen.prefs.getInt("failures", 0));
        assertTrue(screen.confirmButton.isEnabled());
        assertNull(activity.webView);
    }

    @Test
    public void fifthFailureLocksForThirtySeconds() {
        screen.prefs.edit().putInt("failures", 4).commit();
        press("1 2 3 4 5 6 激活");
        assertEquals("请等 30 秒，重新获取密码后再试。", screen.message.getText().toString());
        assertEquals(0, screen.prefs.getInt("failures", -1));
        long wait = screen.prefs.getLong("retryAt", 0) - now();
        // 29 allows for the clock passing a second boundary between storing retryAt and reading
        // now().
        assertTrue(wait >= 29 && wait <= 30);
        press("1 2 3 4 5 6 激活");
        assertTrue(screen.message.getText().toString().matches("请在 (29|30) 秒后重试。"));
        assertEquals("123456", screen.input.getText().toString());
    }

    @Test
    public void ignoresRetryTimeMoreThanThirtySecondsAhead() {
        // A retryAt 100 seconds ahead is beyond any 30-second lock, so it is ignored and the code
        // is checked and counted as an ordinary failure.
        screen.prefs.edit().putLong("retryAt", now() + 100).commit();
        press("1 2 3 4 5 6 激活");
        assertTrue(screen.message.getText().toString().startsWith("密码错误或已过期"));
        assertEquals(1, screen.prefs.getInt("failures", 0));
    }
}
