/*
 * Bridges HMS push to the Capacitor web page. The token and launch route live in static volatile
 * fields, so the push service can record a token before any plugin instance exists, and the page
 * can read it later. load registers the JavaScript bridge and captures a route from the activity's
 * starting intent. handleOnNewIntent captures again and emits the route to a page that is already
 * running. startPush fetches a token on a worker thread, then either caches and emits it through
 * onToken or emits a failure status. Events reach the page as window CustomEvents dispatched on
 * the main thread.
 */
package cool.autoloop.console.push;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONObject;

/**
 * Push token bridge. The page cannot use HMS APIs directly, and the HMS token may not be available
 * before Capacitor binds the plugin, so this plugin keeps the token and launch route in memory.
 */
@CapacitorPlugin(name = "AutoloopPush")
public class AutoLoopPush extends Plugin {
  static final String TAG = "AutoloopPush";
  static final String REASON_NO_CREDENTIALS = "NO_CREDENTIALS";
  static final String REASON_INIT_FAILED = "INIT_FAILED";

  /**
   * The most recently loaded plugin. The static methods emit through it and skip emitting while it
   * is null.
   */
  private static volatile AutoLoopPush instance;
  /**
   * Cached even when no instance exists, so the page can still read it through currentToken after
   * loading.
   */
  private static volatile String lastToken = "";
  /**
   * JSON of the last captured notification route. It holds "" when nothing is waiting.
   */
  private static volatile String pendingLaunchRoute = "";
  private final Handler main = new Handler(Looper.getMainLooper());

  @Override
  public void load() {
    super.load();
    // Assigned first, so any onToken or emitStatus call from this point on reaches this page
    // instead of being cached only or dropped.
    instance = this;
    // The page reads the launch route once through the bridge's takeLaunchRoute.
    getBridge().getWebView().addJavascriptInterface(new AutoloopPushBridge(this), "AutoloopPush");
    // A null activity leaves any earlier pending route in place, because captureLaunchRoute
    // returns at once on null.
    captureLaunchRoute(getActivity() != null ? getActivity().getIntent() : null);
  }

  @Override
  protected void handleOnNewIntent(Intent intent) {
    super.handleOnNewIntent(intent);
    // A new intent replaces any route still waiting, so a plain one emits and hands out nothing.
    pendingLaunchRoute = "";
    captureLaunchRoute(intent);
    // A running page is told about the new route through the notify-open event.
    String route = pendingLaunchRoute;
    if (route != null && !route.isEmpty()) emit("autoloop:notify-open", route);
  }

  /**
   * Reads the notification route from the launch intent and removes the extras so the same tap is
   * not replayed.
   */
  private void captureLaunchRoute(Intent intent) {
    if (intent == null) return;
    String origin = intent.getStringExtra("consoleOrigin");
    String raw = intent.getStringExtra("data");
    JSONObject cooked = null;
    try {
      // When the data extra is present it is parsed whole, and the separate origin and route
      // extras are ignored.
      if (raw != null && !raw.isEmpty()) {
        cooked = new JSONObject(raw);
      } else if (origin != null && !origin.isEmpty()) {
        // Fall back to the origin and route extras when no data extra is present.
        cooked = new JSONObject();
        cooked.put("consoleOrigin", origin);
        String routeRaw = intent.getStringExtra("route");
        // A route extra that is not valid JSON throws, and the whole capture is discarded, origin
        // included.
        if (routeRaw != null && !routeRaw.isEmpty()) cooked.put("route", new JSONObject(routeRaw));
      }
    } catch (Exception ignored) {
      // Malformed JSON yields no route.
      return;
    }
    // Example: data {"route":{...}} with no consoleOrigin is dropped, and its extras stay in the
    // intent.
    if (cooked == null || cooked.optString("consoleOrigin", "").isEmpty()) return;
    // Extras are removed only after a usable route is found, so a second capture on the same
    // Intent object finds nothing.
    intent.removeExtra("consoleOrigin");
    intent.removeExtra("data");
    intent.removeExtra("route");
    // Under the lock of takeLaunchRoute, so a take on the bridge thread cannot clear this route.
    synchronized (AutoLoopPush.class) {
      pendingLaunchRoute = cooked.toString();
    }
  }

  /**
   * Fetches the HMS token off the main thread and emits either the token or a failure status.
   */
  void startPush() {
    final Context ctx = getContext();
    new Thread(
            () -> {
              String tk = HmsTokenFetcher.fetch(ctx);
              if (tk == null) {
                // hasCredentials separates an APK with no bundled app id (NO_CREDENTIALS) from one
                // whose token request failed (INIT_FAILED).
                emitStatus(false, HmsTokenFetcher.hasCredentials(ctx) ? REASON_INIT_FAILED : REASON_NO_CREDENTIALS);
              } else {
                onToken(tk); // Native public state first, website event second.
              }
            },
            "autoloop-push-token")
        .start();
  }

  /**
   * Called whenever HMS issues an initial or refreshed token. Caches it before emitting so a later
   * page load can synchronously read the same token.
   */
  static void onToken(String token) {
    // Null or empty tokens return early, so they never overwrite a cached token.
    if (token == null || token.isEmpty()) return;
    lastToken = token;
    // The instance is read once into a local, so another thread's load cannot swap it between the
    // null check and the use.
    AutoLoopPush inst = instance;
    if (inst == null) return;
    try {
      JSONObject d = new JSONObject();
      d.put("token", token);
      inst.emit("autoloop:push-token", d.toString());
    } catch (Exception ignored) {
    }
  }

  /** Emit push availability. reason is diagnostic only and never replaces the single success field. */
  static void emitStatus(boolean available, String reason) {
    AutoLoopPush inst = instance;
    if (inst == null) return;
    try {
      JSONObject d = new JSONObject();
      d.put("available", available);
      d.put("reason", reason == null ? "" : reason);
      inst.emit("autoloop:push-status", d.toString());
    } catch (Exception ignored) {
    }
  }

  /** Dispatch on the WebView main thread. */
  private void emit(String event, String detailJson) {
    final WebView wv = getBridge().getWebView();
    // detailJson is spliced in unquoted as a JavaScript object literal, so it must be valid JSON;
    // the event name sits inside single quotes.
    final String js = "window.dispatchEvent(new CustomEvent('" + event + "',{detail:" + detailJson + "}));";
    // The WebView reference is taken on the caller's thread, but evaluateJavascript runs later on
    // the main looper.
    main.post(() -> wv.evaluateJavascript(js, null));
  }

  /** Called by AutoloopPushBridge; returns "" only when nothing has been issued yet. */
  static String currentToken() {
    return lastToken == null ? "" : lastToken;
  }

  /**
   * Read and clear: the first caller after a capture gets the JSON, and later callers get "" until
   * the next capture.
   */
  static synchronized String takeLaunchRoute() {
    String route = pendingLaunchRoute;
    pendingLaunchRoute = "";
    return route == null ? "" : route;
  }
}
