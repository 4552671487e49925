/*
 * Capacitor plugin that connects the notification classes to the app's WebView. On load it
 * registers the AutoloopNotify bridge, asks for notification permission and forwards any route
 * carried by the launching intent, and later intents are forwarded the same way. Its lifecycle
 * callbacks keep AppVisibility's foreground flag current. The static instance lets
 * NotifyReplyReceiver hand reply results back to the page through a callback name that the page
 * registered.
 */
package cool.autoloop.console.notify;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONObject;

/**
 * Capacitor 插件入口：
 *  1. 注入 window.AutoloopNotify，并在冷/热启动时把 launchIntent 的
 *     autoloop_route_{page|session|card} 透传给 JS。
 *  2. 触发 POST_NOTIFICATIONS 授权。
 *  3. 按插件生命周期跟踪前后台。
 *  4. setReplyCallback：由 Web 层注册接收通知直回结果的全局函数名。
 *  5. setBadge。
 */
@CapacitorPlugin(name = "AutoloopNotifications")
public class AutoLoopNotifications extends Plugin {

    private static final int REQ_POST_NOTIFICATIONS = 71;

    /**
     * Set in load so that static callers such as onReplyReceived can reach the live plugin; it is
     * null until the plugin has loaded.
     */
    private static volatile AutoLoopNotifications instance;
    /**
     * Last route JSON handed to the page, kept until takeLaunchRoute reads it once; an empty
     * string means there is no route.
     */
    private static volatile String pendingLaunchRoute = "";

    private volatile String replyCallback;

    @Override
    public void load() {
        super.load();
        instance = this;
        getBridge().getWebView().addJavascriptInterface(
                new AutoloopNotifyBridge(this), "AutoloopNotify");
        requestNotificationsPermission();
        // The activity's own intent covers a cold start, while warm starts arrive through
        // handleOnNewIntent.
        dispatchLaunchRoute(getActivity() != null ? getActivity().getIntent() : null);
    }

    private void requestNotificationsPermission() {
        // The permission exists only from API 33, so older versions skip the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.POST_NOTIFICATIONS},
                    REQ_POST_NOTIFICATIONS);
        }
    }

    @Override
    protected void handleOnStart() {
        // Start and resume set the flag and pause and stop clear it, so it is true only between
        // resume and pause.
        AppVisibility.setForeground(true);
    }

    @Override
    protected void handleOnResume() {
        AppVisibility.setForeground(true);
    }

    @Override
    protected void handleOnPause() {
        AppVisibility.setForeground(false);
    }

    @Override
    protected void handleOnStop() {
        AppVisibility.setForeground(false);
    }

    @Override
    protected void handleOnNewIntent(Intent intent) {
        super.handleOnNewIntent(intent);
        dispatchLaunchRoute(intent);
    }

    private void dispatchLaunchRoute(Intent intent) {
        if (intent == null) {
            return;
        }
        String page = intent.getStringExtra(NotifyChannels.EXTRA_ROUTE_PAGE);
        // Without a page there is nothing to route to, so the intent is left untouched.
        if (page == null || page.isEmpty()) {
            return;
        }
        JSONObject route = new JSONObject();
        try {
            route.put("page", page);
            route.put("sessionId", intent.getStringExtra(NotifyChannels.EXTRA_ROUTE_SESSION));
            route.put("cardId", intent.getStringExtra(NotifyChannels.EXTRA_ROUTE_CARD));
        } catch (Exception e) {
            return;
        }
        // 用完即清，避免同一个 intent 被重复 dispatch。
        intent.removeExtra(NotifyChannels.EXTRA_ROUTE_PAGE);
        intent.removeExtra(NotifyChannels.EXTRA_ROUTE_SESSION);
        intent.removeExtra(NotifyChannels.EXTRA_ROUTE_CARD);
        // The route is stored as well as dispatched, so a page that misses the event can still
        // fetch it once through takeLaunchRoute.
        synchronized (AutoLoopNotifications.class) {
            pendingLaunchRoute = route.toString();
        }
        final String detail = route.toString();
        final String script = "window.dispatchEvent(new CustomEvent('autoloop:notify-open',{detail:" + detail + "}));";
        // evaluateJavascript has to run on the WebView's thread, which is why the call is posted.
        getBridge().getWebView().post(() -> getBridge().getWebView().evaluateJavascript(script, null));
    }

    @PluginMethod
    public void setBadge(PluginCall call) {
        NotifyChannels.setBadge(getContext(), call.getInt("count", 0));
        call.resolve();
    }

    void setReplyCallback(String name) {
        // Only identifier-shaped names are accepted because onReplyReceived splices the name
        // directly into script text; any other name leaves the previous callback in place.
        if (name == null || !name.matches("[A-Za-z_$][A-Za-z0-9_$]*")) {
            return;
        }
        replyCallback = name;
    }

    /** NotifyReplyReceiver 发送成功后调用，把直回文本回传给 Web 层。 */
    static void onReplyReceived(String cardId, String text) {
        AutoLoopNotifications plugin = instance;
        if (plugin == null || plugin.replyCallback == null) {
            return;
        }
        // JSONObject.quote turns both values into JavaScript string literals, and the typeof check
        // turns a missing function into a no-op.
        String script = "if (typeof window." + plugin.replyCallback + " === 'function') window."
                + plugin.replyCallback + "(" + JSONObject.quote(cardId) + ", " + JSONObject.quote(text) + ");";
        // Called from the receiver's worker thread; the WebView takes scripts on its own thread.
        WebView webView = plugin.getBridge().getWebView();
        webView.post(() -> webView.evaluateJavascript(script, null));
    }

    static synchronized String takeLaunchRoute() {
        String route = pendingLaunchRoute;
        // Read and clear: a second call returns an empty string until a new route arrives.
        pendingLaunchRoute = "";
        return route == null ? "" : route;
    }
}
