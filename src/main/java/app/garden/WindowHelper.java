/*
 * Lets the window's content extend behind the system bars, so views must apply insets themselves,
 * as InsetsPaddingListener does.
 */
package app.garden;

import android.view.Window;

public abstract class WindowHelper {
    public static void disableFitSystemWindows(Window window) {
        window.setDecorFitsSystemWindows(false);
    }
}
