/*
 * Starts the app as a Capacitor bridge activity. It registers the app's six plugins, lets the
 * bridge build, then creates the notification channels and gives the built WebView the app's
 * chrome client and download listener.
 */
package cool.autoloop.console;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

import cool.autoloop.console.auth.AutoLoopDownloads;
import cool.autoloop.console.auth.AutoLoopSecureStorage;
import cool.autoloop.console.auth.AutoLoopWebChromeClient;
import cool.autoloop.console.notify.AutoLoopNotifications;
import cool.autoloop.console.notify.NotifyChannels;
import cool.autoloop.console.push.AutoLoopPush;
import cool.autoloop.console.scan.AutoloopQrScan;
import cool.autoloop.console.speech.AutoLoopSpeech;

/** Launcher activity: Capacitor's bridge with the app's six plugins. */
public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registration comes before super.onCreate, which builds the bridge from the plugins
        // registered so far.
        registerPlugin(AutoLoopSecureStorage.class);
        registerPlugin(AutoLoopDownloads.class);
        registerPlugin(AutoLoopNotifications.class);
        registerPlugin(AutoLoopPush.class);
        registerPlugin(AutoloopQrScan.class);
        registerPlugin(AutoLoopSpeech.class);
        super.onCreate(savedInstanceState);
        NotifyChannels.createAll(this);
        // getBridge returns the built bridge only after super.onCreate, so the WebView's clients
        // are set here.
        getBridge().getWebView().setWebChromeClient(new AutoLoopWebChromeClient());
        getBridge().getWebView().setDownloadListener(new AutoLoopDownloads.DownloadBridge());
    }
}
