/*
 * Handles every key of the activation keypad. Digit keys append to the input up to six characters,
 * the 删除 key removes the last character, and the 激活 key checks the six-digit entry against
 * time-based codes derived with HMAC-SHA1. Failed checks are counted in preferences, and the fifth
 * failure in a row imposes a 30-second wait. A match is saved with a synchronous commit before the
 * activation callback runs.
 */
package app.garden;

import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class KeyClickListener implements View.OnClickListener {
    public final ActivationScreen screen;
    public final String key;

    public KeyClickListener(ActivationScreen screen, String key) {
        this.screen = screen;
        this.key = key;
    }

    @Override
    public final void onClick(View view) {
        ActivationScreen activationScreen = this.screen;
        String currentText = activationScreen.input.getText().toString();
        String key = this.key;
        if (key.equals("激活")) {
            String code = activationScreen.input.getText().toString();
            if (code.matches("[0-9]{6}")) {
                // Holds whole seconds since the epoch despite its name, and retryAt is stored in
                // the same unit.
                long currentTimeMillis = System.currentTimeMillis() / 1000;
                long waitSeconds = activationScreen.prefs.getLong("retryAt", 0L) - currentTimeMillis;
                // The wait applies only when 1 to 30 seconds remain; a retryAt more than 30
                // seconds ahead, for example after the clock was set back, is ignored and the code
                // is checked anyway.
                if (waitSeconds <= 0 || waitSeconds > 30) {
                    byte[] secret = "YOUR_OTP_SECRET".getBytes(StandardCharsets.US_ASCII);
                    boolean matches = code.matches("[0-9]{6}");
                    int valid = 0;
                    if (matches && currentTimeMillis >= 0) {
                        int entered = Integer.parseInt(code);
                        // Codes change every 30 seconds: at 95 seconds the step is 3, so the loop
                        // tries counters 2, 3 and 4, with the lower bound clamped at 0.
                        long step = currentTimeMillis / 30;
                        try {
                            Mac mac = Mac.getInstance("HmacSHA1");
                            mac.init(new SecretKeySpec(secret, "HmacSHA1"));
                            // Accept codes from the previous, current and next 30-second step.
                            for (long max = Math.max(0L, step - 1); max <= step + 1; max++) {
                                byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(max).array());
                                // The low four bits of the last hash byte pick an offset, the four
                                // bytes there are read big-endian with the sign bit cleared, and
                                // the last six decimal digits are compared with the entry.
                                valid |= entered == (ByteBuffer.wrap(hash, hash[hash.length - 1] & 15, 4).getInt() & 2147483647) % 1000000 ? 1 : 0;
                            }
                        } catch (GeneralSecurityException e) {
                            throw new IllegalStateException("OTP algorithm unavailable", e);
                        }
                    }
                    int result = valid != 0 ? 1 : 0;
                    if (result == 0) {
                        int failures = activationScreen.prefs.getInt("failures", 0) + 1;
                        boolean locked = failures >= 5;
                        // On the fifth failure the counter resets to 0 and retryAt is set 30
                        // seconds ahead; earlier failures clear retryAt, so only the locking
                        // failure delays retries.
                        activationScreen.prefs.edit().putInt("failures", locked ? 0 : failures).putLong("retryAt", locked ? currentTimeMillis + 30 : 0L).apply();
                        activationScreen.input.setText("");
                        activationScreen.message.setText(locked ? "请等 30 秒，重新获取密码后再试。" : "密码错误或已过期。请确认手机时间准确，再向公众号获取新密码。");
                        activationScreen.message.setVisibility(0);
                        return;
                    } else if (!activationScreen.prefs.edit().putBoolean("activated", true).remove("failures").remove("retryAt").commit()) {
                        activationScreen.message.setText("激活记录保存失败，请检查设备可用空间后重试。");
                        activationScreen.message.setVisibility(0);
                        return;
                    } else {
                        activationScreen.confirmButton.setEnabled(false);
                        ((InputMethodManager) activationScreen.activity.getSystemService("input_method")).hideSoftInputFromWindow(activationScreen.input.getWindowToken(), 0);
                        activationScreen.onActivated.run();
                        return;
                    }
                } else {
                    activationScreen.message.setText("请在 " + waitSeconds + " 秒后重试。");
                    activationScreen.message.setVisibility(0);
                    return;
                }
            }
            activationScreen.message.setText("请输入公众号回复的六位数字。");
            activationScreen.message.setVisibility(0);
        } else if (key.equals("删除")) {
            activationScreen.input.setText(currentText.isEmpty() ? "" : currentText.substring(0, currentText.length() - 1));
        } else if (currentText.length() < 6) {
            activationScreen.input.append(key);
        }
    }
}
