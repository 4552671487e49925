package cool.autoloop.console.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.content.res.AssetManager;

import com.huawei.hms.push.RemoteMessage;

import cool.autoloop.console.AppHarness;
import cool.autoloop.console.MainActivity;

import java.io.FileNotFoundException;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager10;
import org.robolectric.shadows.ShadowArscAssetManager14;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHarness.RecordingWebView.class, AppHarness.NoServiceWorkers.class})
public class PushTest {

    @Test
    public void startEmitsTokenThatCurrentTokenReturns() throws Exception {
        AppHarness app = new AppHarness();
        AutoloopPushBridge push = (AutoloopPushBridge) shadowOf(app.webView).getJavascriptInterface("AutoloopPush");
        push.start();
        // The token event is awaited first; its detail must carry the same token that currentToken
        // returns.
        String script = app.await("autoloop:push-token");
        String token = push.currentToken();
        assertTrue(token.length() > 0);
        assertTrue(script.contains(new JSONObject().put("token", token).toString()));
    }

    @Test
    @Config(shadows = {AppHarness.RecordingWebView.class, AppHarness.NoServiceWorkers.class, NoConfigAsset.class})
    public void missingAppIdGivesNoCredentialsStatus() throws Exception {
        AppHarness app = new AppHarness();
        ((AutoloopPushBridge) shadowOf(app.webView).getJavascriptInterface("AutoloopPush")).start();
        String script = app.await("autoloop:push-status");
        assertTrue(script.contains("{\"available\":false,\"reason\":\"NO_CREDENTIALS\"}"));
    }

    /** An APK built without agconnect-services.json. */
    @Implements(AssetManager.class)
    public static class NoConfigAsset extends ShadowArscAssetManager14 {
        @Implementation
        protected static long nativeOpenAsset(long ptr, String fileName, int mode) throws FileNotFoundException {
            // Only opening the config file fails; every other asset opens through the regular arsc
            // shadow's static method.
            if (fileName.equals("agconnect-services.json")) throw new FileNotFoundException(fileName);
            return ShadowArscAssetManager10.nativeOpenAsset(ptr, fileName, mode);
        }
    }

    @Test
    public void dataMessagePostsOnceByKey() throws Exception {
        // No AppHarness here, so no activity or WebView exists; the service posts on its own.
        AutoLoopPushService service = Robolectric.setupService(AutoLoopPushService.class);
        String data = new JSONObject().put("kind", "todo").put("key", "k1").put("title", "Codex")
                .put("route", new JSONObject().put("page", "cards").put("cardId", "c1")).toString();
        service.onMessageReceived(new RemoteMessage(data));
        service.onMessageReceived(new RemoteMessage(data));
        NotificationManager nm = service.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        assertEquals("autoloop_todo", shadowOf(nm).getAllNotifications().get(0).getChannelId());
    }

    @Test
    public void tappedPushRoutesThePageToItsConsoleOnce() throws Exception {
        AppHarness app = new AppHarness();
        AutoloopPushBridge push = (AutoloopPushBridge) shadowOf(app.webView).getJavascriptInterface("AutoloopPush");
        AutoLoopPushService service = Robolectric.setupService(AutoLoopPushService.class);
        // This push carries consoleOrigin next to its route, and the page receives both together,
        // both in the notify-open detail and from takeLaunchRoute.
        service.onMessageReceived(new RemoteMessage(new JSONObject().put("kind", "todo").put("key", "k2")
                .put("consoleOrigin", "https://console.test")
                .put("route", new JSONObject().put("page", "cards").put("cardId", "c2")).toString()));
        NotificationManager nm = service.getSystemService(NotificationManager.class);
        shadowOf(nm).getAllNotifications().get(0).contentIntent.send();
        // Delivers the tap's started intent to the running activity, as the system would on a tap.
        app.controller.newIntent(shadowOf(app.activity).getNextStartedActivity());
        String route = new JSONObject().put("consoleOrigin", "https://console.test")
                .put("route", new JSONObject().put("page", "cards").put("cardId", "c2")).toString();
        app.await("'autoloop:notify-open',{detail:" + route + "}");
        assertEquals(route, push.takeLaunchRoute());
        assertEquals("", push.takeLaunchRoute());

        // Pushed and tapped again, then reopened later with a plain intent: the route is neither
        // emitted again nor handed out.
        service.onMessageReceived(new RemoteMessage(new JSONObject(route).put("kind", "todo").put("key", "k3").toString()));
        shadowOf(nm).getAllNotifications().get(0).contentIntent.send();
        app.controller.newIntent(shadowOf(app.activity).getNextStartedActivity());
        // A plain launch intent carries no route.
        app.controller.newIntent(new Intent(app.activity, MainActivity.class));
        AppHarness.idle();
        // Two notify-open events in all, one per tapped push and none for the plain intent, and
        // nothing is left to take.
        assertEquals(2, app.scripts().stream().filter(s -> s.contains("'autoloop:notify-open',{detail:" + route)).count());
        assertEquals("", push.takeLaunchRoute());
    }
}
