package cool.autoloop.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;

import cool.autoloop.console.auth.AutoLoopDownloads;
import cool.autoloop.console.auth.AutoLoopWebChromeClient;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHarness.RecordingWebView.class, AppHarness.NoServiceWorkers.class})
public class MainActivityTest {

    @Test
    public void startJoinsPluginsPageAndChannels() throws Exception {
        AppHarness app = new AppHarness();
        List<String> plugins = new ArrayList<>();
        // These are the plugin ids the page uses, which differ from the class names
        // (AutoloopDownload against AutoLoopDownloads); the class names are only collected for the
        // printout.
        for (String id : new String[] {"AutoloopSecureStorage", "AutoloopDownload", "AutoloopNotifications",
                "AutoloopPush", "AutoloopQrScan", "AutoloopSpeech"}) {
            plugins.add(app.activity.getBridge().getPlugin(id).getInstance().getClass().getSimpleName());
        }
        // The trailing slash is stripped, so the check holds whether or not the loaded URL ends in
        // one.
        assertEquals("https://localhost", shadowOf(app.webView).getLastLoadedUrl().replaceAll("/$", ""));
        assertNotNull(shadowOf(app.webView).getJavascriptInterface("AutoloopNotify"));
        assertNotNull(shadowOf(app.webView).getJavascriptInterface("AutoloopPush"));
        assertTrue(shadowOf(app.webView).getWebChromeClient() instanceof AutoLoopWebChromeClient);
        assertTrue(shadowOf(app.webView).getDownloadListener() instanceof AutoLoopDownloads.DownloadBridge);
        NotificationManager nm = app.activity.getSystemService(NotificationManager.class);
        assertEquals(3, nm.getNotificationChannels().size());

        // The injected scripts reach the page, and again on each later page load.
        app.await("window.AutoloopSecureStorage=");
        app.await("window.AutoloopDownload=");
        // Counting the scripts first limits the check to those evaluated after the simulated page
        // finish, so the first injection can't satisfy it.
        int before = app.scripts().size();
        app.activity.getBridge().getWebViewClient().onPageFinished(app.webView, "https://localhost/");
        AppHarness.idle();
        assertTrue(app.scripts().subList(before, app.scripts().size()).toString().contains("window.AutoloopDownload="));

        // What the README's start command shows.
        System.out.println("plugins registered: " + plugins + "\npage loaded: " + shadowOf(app.webView).getLastLoadedUrl()
                + "\nchrome client: " + shadowOf(app.webView).getWebChromeClient().getClass().getSimpleName()
                + "\ndownload listener: " + shadowOf(app.webView).getDownloadListener().getClass().getName());
    }
}
