/*
 * Exposes three methods to page JavaScript under the interface name AutoloopPush. Each delegates
 * to the plugin: start begins the token fetch, and the other two read cached state.
 */
package cool.autoloop.console.push;

import android.webkit.JavascriptInterface;

final class AutoloopPushBridge {
  private final AutoLoopPush plugin;

  AutoloopPushBridge(AutoLoopPush plugin) {
    this.plugin = plugin;
  }

  @JavascriptInterface
  public void start() {
    plugin.startPush();
  }

  @JavascriptInterface
  public String takeLaunchRoute() {
    return AutoLoopPush.takeLaunchRoute();
  }

  @JavascriptInterface
  public String currentToken() {
    return AutoLoopPush.currentToken();
  }
}
