/*
 * Links the auth plugins to the page in the bridge's WebView, which is held weakly. inject runs a
 * script on the page that is loaded and again on each later page load; reportToJs dispatches an
 * event whose detail holds a code and a message. Scripts are posted to the WebView's thread.
 */
package cool.autoloop.console.auth;

import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.Plugin;
import com.getcapacitor.WebViewListener;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

final class AutoLoopBridge {

    private static WeakReference<WebView> webViewRef = new WeakReference<>(null);

    private AutoLoopBridge() {}

    static void inject(Plugin plugin, String js) {
        Bridge bridge = plugin.getBridge();
        WebView webView = bridge == null ? null : bridge.getWebView();
        if (webView == null) return;
        webViewRef = new WeakReference<>(webView);
        // Posted: plugins load while the bridge is being built, and the builder sets the bridge's
        // listener list only after that, so a listener added now would be dropped.
        webView.post(() -> {
            webView.evaluateJavascript(js, null);
            bridge.addWebViewListener(new WebViewListener() {
                @Override
                public void onPageLoaded(WebView view) {
                    view.evaluateJavascript(js, null);
                }
            });
        });
    }

    static WebView webView() {
        return webViewRef.get();
    }

    static void reportToJs(String event, String code, String message) {
        WebView webView = webViewRef.get();
        if (webView == null) return;
        String script = "window.dispatchEvent(new CustomEvent(" + JSONObject.quote(event)
                + ",{detail:{code:" + JSONObject.quote(code) + ",message:" + JSONObject.quote(message) + "}}));";
        webView.post(() -> webView.evaluateJavascript(script, null));
    }
}
