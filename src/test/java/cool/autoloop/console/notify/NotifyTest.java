/*
 * Exercises notifications through the AutoloopNotify JavaScript interface that the running
 * activity exposes, and through the push service for the foreground rule. start builds a fresh
 * harness and must run first in each test, because page and nm come from it. The reply tests stand
 * up a local HTTP server as the console and fire the notification's action intents. They then wait
 * on the WebView's scripts and the notification manager for the outcome.
 */
package cool.autoloop.console.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

import com.huawei.hms.push.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import cool.autoloop.console.AppHarness;
import cool.autoloop.console.push.AutoLoopPushService;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHarness.RecordingWebView.class, AppHarness.NoServiceWorkers.class})
public class NotifyTest {

    private AppHarness app;
    private AutoloopNotifyBridge page;
    private NotificationManager nm;

    private void start() {
        app = new AppHarness();
        page = (AutoloopNotifyBridge) shadowOf(app.webView).getJavascriptInterface("AutoloopNotify");
        nm = app.activity.getSystemService(NotificationManager.class);
    }

    private static String todo(String cardId, Object... choices) throws Exception {
        return new JSONObject().put("kind", "todo").put("key", "k-" + cardId).put("id", "todo:" + cardId)
                .put("title", "Codex").put("click", new JSONObject().put("page", "cards").put("cardId", cardId))
                .put("reply", new JSONObject().put("choices", new JSONArray(choices))).toString();
    }

    // Idles the looper so queued posts land, then returns every shown notification's channel id,
    // sorted so the posting order doesn't matter.
    private List<String> channels() {
        AppHarness.idle();
        List<String> channels = new ArrayList<>();
        for (Notification n : shadowOf(nm).getAllNotifications()) channels.add(n.getChannelId());
        channels.sort(null);
        return channels;
    }

    @Test
    public void notifyPostsOnTheKindsChannelOncePerKey() throws Exception {
        start();
        page.notify(todo("c1"));
        page.notify(todo("c1"));
        page.notify("{\"kind\":\"session-reply\",\"key\":\"k2\",\"id\":\"session-reply:s1\"}");
        page.notify("{\"kind\":\"node-done\",\"key\":\"k3\",\"id\":\"node-done:n1\"}");
        // The repeated key adds nothing, and this entry with an empty id and no key adds nothing
        // either; otherwise more than three channels would be listed.
        page.notify("{\"kind\":\"node-done\",\"id\":\"\"}");
        assertEquals(List.of(NotifyChannels.CHANNEL_NODE_DONE, NotifyChannels.CHANNEL_SESSION, NotifyChannels.CHANNEL_TODO), channels());

        // Pruning cancels tagged notifications only; these are posted untagged, by id.
        page.pruneNotifications("{\"origin\":\"https://console.test\",\"keep\":{\"todo\":[],\"node-done\":[]}}");
        assertEquals(3, channels().size());
        page.cancel("session-reply:s1");
        page.clearNotifications("{\"kind\":\"todo\",\"ids\":[\"c1\"]}");
        assertEquals(List.of(NotifyChannels.CHANNEL_NODE_DONE), channels());
    }

    @Test
    public void badgeIsStoredNeverBelowZero() throws Exception {
        start();
        app.result(app.call("AutoloopNotifications", "setBadge", new JSONObject().put("count", 4)));
        assertEquals(4, NotifyChannels.getBadge(app.activity));
        // The plugin call stored 4 as given; a negative count from the interface is stored as zero
        // once the looper has run.
        page.setBadge(-2);
        AppHarness.idle();
        assertEquals(0, NotifyChannels.getBadge(app.activity));
    }

    @Test
    public void activeSessionInForegroundIsNotPushed() throws Exception {
        start();
        // While the activity is resumed with s1 active, a reply push for s1 is dropped and the one
        // for s2 is shown, with the hash of session-reply:s2 as its id.
        page.setActiveSession("s1");
        AutoLoopPushService service = Robolectric.setupService(AutoLoopPushService.class);
        for (String session : new String[] {"s1", "s2"}) {
            service.onMessageReceived(new RemoteMessage(new JSONObject().put("kind", "session-reply")
                    .put("key", "k-" + session).put("route", new JSONObject().put("sessionId", session)).toString()));
        }
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        assertTrue(shadowOf(nm).getNotification("session-reply:s2".hashCode()) != null);
        // Once the activity is paused and stopped, the same s1 push is shown, which brings the
        // count to two.
        app.controller.pause().stop();
        service.onMessageReceived(new RemoteMessage("{\"kind\":\"session-reply\",\"key\":\"k3\",\"route\":{\"sessionId\":\"s1\"}}"));
        assertEquals(2, shadowOf(nm).getAllNotifications().size());
    }

    /**
     * A console on this machine that answers replies with the given status once the test releases
     * it, or with 503 when it is not released within three seconds.
     */
    private static HttpServer console(int status, List<String> seen, CountDownLatch release) throws Exception {
        // Port 0 lets the system pick a free port, which replyContext reads back through
        // getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Each request is logged as one string of method, raw URI, token header and body, so
            // one comparison checks all four.
            seen.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + exchange.getRequestHeaders().getFirst("x-device-token") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            boolean released = false;
            try {
                released = release.await(3, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            // -1 means the response has no body.
            exchange.sendResponseHeaders(released ? status : 503, -1);
            exchange.close();
        });
        server.start();
        return server;
    }

    private void replyContext(HttpServer server) throws Exception {
        // Hands over the token, the base URL and the callback name. The spaces around onAnswer are
        // dropped, since the callback later runs as window.onAnswer.
        page.setReplyContext(new JSONObject().put("deviceToken", "tok-1")
                .put("baseUrl", "http://127.0.0.1:" + server.getAddress().getPort()).toString());
        page.onReply(" onAnswer ");
    }

    @Test
    public void typedReplyIsPostedThenNotificationCancelledAndPageCalledBack() throws Exception {
        start();
        List<String> seen = new ArrayList<>();
        CountDownLatch release = new CountDownLatch(1);
        HttpServer server = console(200, seen, release);
        try {
            replyContext(server);
            // The space in the card id shows the path is percent-encoded, as c%201.
            page.notify(todo("c 1"));
            AppHarness.idle();
            Notification posted = shadowOf(nm).getAllNotifications().get(0);
            // Action 0 is the typed reply; the text is filled in under KEY_TEXT_REPLY, as the
            // system does when the user types.
            NotificationCompat.Action typed = NotificationCompat.getAction(posted, 0);
            Intent fillIn = new Intent();
            Bundle answer = new Bundle();
            answer.putCharSequence(NotifyChannels.KEY_TEXT_REPLY, "ship it");
            RemoteInput.addResultsToIntent(typed.getRemoteInputs(), fillIn, answer);
            typed.getActionIntent().send(app.activity, 0, fillIn);
            AppHarness.idle();
            // The main thread is free while the console is still answering.
            release.countDown();

            app.await("if (typeof window.onAnswer === 'function') window.onAnswer(\"c 1\", \"ship it\");");
            assertEquals(List.of("POST /api/mobile/cards/c%201/answer tok-1 {\"type\":\"text\",\"text\":\"ship it\"}"), seen);
            assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void failedChoiceReplyPostsTheFailureNotification() throws Exception {
        start();
        List<String> seen = new ArrayList<>();
        // A zero-count latch is already released, so the server answers 500 at once.
        HttpServer server = console(500, seen, new CountDownLatch(0));
        try {
            replyContext(server);
            page.notify(todo("c2", "Yes", "No"));
            AppHarness.idle();
            Notification posted = shadowOf(nm).getAllNotifications().get(0);
            assertEquals(3, NotificationCompat.getActionCount(posted));
            // Two choices give three actions, and firing action 1 posts the choice No, as the
            // logged body shows.
            NotificationCompat.getAction(posted, 1).getActionIntent().send();
            Notification failure = posted;
            for (int i = 0; i < 500 && failure == posted; i++) {
                AppHarness.idle();
                Thread.sleep(10);
                failure = shadowOf(nm).getNotification(NotifyChannels.todoNotificationId("c2"));
            }

            assertEquals(List.of("POST /api/mobile/cards/c2/answer tok-1 {\"type\":\"text\",\"text\":\"No\"}"), seen);
            assertEquals("直复失败，请重试", failure.extras.getString(Notification.EXTRA_TITLE));
            // The answer can be given again from the failure notice, and a tap still opens the card.
            assertEquals(3, NotificationCompat.getActionCount(failure));
            assertEquals(posted.contentIntent, failure.contentIntent);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void tappedNotificationRoutesThePageOnce() throws Exception {
        start();
        page.notify(todo("c3"));
        AppHarness.idle();
        // Sending the tap's intent records a started activity in the shadow, and newIntent
        // delivers that intent to the running activity as the system would.
        shadowOf(nm).getAllNotifications().get(0).contentIntent.send();
        app.controller.newIntent(shadowOf(app.activity).getNextStartedActivity());
        String route = "{\"page\":\"cards\",\"sessionId\":\"\",\"cardId\":\"c3\"}";
        app.await("'autoloop:notify-open',{detail:" + route + "}");
        assertEquals(route, page.takeLaunchRoute());
        assertEquals("", page.takeLaunchRoute());
    }
}
