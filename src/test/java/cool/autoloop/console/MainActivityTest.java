package cool.autoloop.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;

import cool.autoloop.console.auth.AutoLoopWebChromeClient;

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
        for (String id : new String[] {"AutoloopSecureStorage", "AutoloopDownload", "AutoloopNotifications",
                "AutoloopPush", "AutoloopQrScan", "AutoloopSpeech"}) {
            assertNotNull(id, app.activity.getBridge().getPlugin(id));
        }
        assertEquals("https://localhost", shadowOf(app.webView).getLastLoadedUrl().replaceAll("/$", ""));
        assertNotNull(shadowOf(app.webView).getJavascriptInterface("AutoloopNotify"));
        assertNotNull(shadowOf(app.webView).getJavascriptInterface("AutoloopPush"));
        assertTrue(shadowOf(app.webView).getWebChromeClient() instanceof AutoLoopWebChromeClient);
        NotificationManager nm = app.activity.getSystemService(NotificationManager.class);
        assertEquals(3, nm.getNotificationChannels().size());

        // The injected scripts reach the page.
        app.await("window.AutoloopSecureStorage=");
        app.await("window.AutoloopDownload=");
    }
}
