package cool.autoloop.console;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity as the app does and talks to it the way its page does. */
public final class AppHarness {
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final WebView webView;
    private int calls;

    public AppHarness() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        RecordingWebView.scripts.clear();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.getBridge().getWebView();
        idle();
        try {
            // Android holds one permission request at a time: the user answers the notification one.
            answerPermissions(PackageManager.PERMISSION_GRANTED);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until a script containing text has been evaluated in the WebView. */
    public String await(String text) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            idle();
            for (String script : scripts()) if (script.contains(text)) return script;
            Thread.sleep(10);
        }
        throw new AssertionError("no script with " + text + " in " + scripts());
    }

    /** The next activity started for a result with the given action. */
    public Intent nextStartedForResult(String action) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            idle();
            ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
            if (next != null && action.equals(next.intent.getAction())) return next.intent;
            if (next == null) Thread.sleep(10);
        }
        throw new AssertionError("no " + action + " started for a result");
    }

    /** The user answers the app's runtime permission request. */
    public String[] answerPermissions(int answer) throws InterruptedException {
        Intent asked = nextStartedForResult(PackageManager.ACTION_REQUEST_PERMISSIONS);
        String[] names = asked.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        Arrays.fill(results, answer);
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        return names;
    }

    public List<String> scripts() {
        synchronized (RecordingWebView.scripts) {
            return new ArrayList<>(RecordingWebView.scripts);
        }
    }

    /** Calls a plugin method as the page's Capacitor runtime does; returns the callback id. */
    public String call(String pluginId, String method, JSONObject options) throws Exception {
        String callbackId = pluginId + "." + method + "." + calls++;
        MessageHandler handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        handler.postMessage(new JSONObject().put("type", "message").put("callbackId", callbackId)
                .put("pluginId", pluginId).put("methodName", method).put("options", options).toString());
        return callbackId;
    }

    /** The result of a plugin call, as the page receives it through Capacitor.fromNative. */
    public JSONObject result(String callbackId) throws Exception {
        String script = await("\"callbackId\":\"" + callbackId + "\"");
        return new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
    }

    /** Keeps every script the app evaluates, in order. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        static final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            synchronized (scripts) {
                scripts.add(script);
            }
            super.evaluateJavascript(script, callback);
        }

        /** A page whose load callbacks have run is fully loaded, which Capacitor checks for. */
        @Implementation
        protected int getProgress() {
            return 100;
        }
    }

    /** The host has no service worker support; Capacitor only needs a controller to talk to. */
    @Implements(ServiceWorkerController.class)
    public static class NoServiceWorkers {
        @Implementation
        public static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }
}
