/*
 * Serves the game page to a WebView from a local asset and blocks everything else. Only the exact
 * index URL returns game.html; any other request gets an empty text/plain response, and link
 * navigation is always refused.
 */
package app.garden;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valdeno.xueyizhao.GameActivity;

import java.io.IOException;

public final class GameWebViewClient extends WebViewClient {
    public final GameActivity activity;

    public GameWebViewClient(GameActivity gameActivity) {
        this.activity = gameActivity;
    }

    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        if ("https://garden.invalid/index.html".equals(request.getUrl().toString())) {
            try {
                return new WebResourceResponse("text/html", "UTF-8", activity.getAssets().open("game.html"));
            } catch (IOException e) {
                // A missing asset becomes an unchecked exception, because this override cannot
                // throw IOException.
                throw new IllegalStateException(e);
            }
        }
        return new WebResourceResponse("text/plain", "UTF-8", null);
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return true;
    }
}
