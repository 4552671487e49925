package cool.autoloop.console.notify;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.core.app.RemoteInput;

import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * RemoteInput 直回广播接收器：
 * 成功 → 取消 todo 通知并回调 Web 层；失败 → 补发"直复失败，请重试"占位通知。
 */
public class NotifyReplyReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Other actions, and intents without a card id, are ignored without posting anything.
        if (!NotifyChannels.ACTION_REPLY.equals(intent.getAction())) return;
        String cardId = intent.getStringExtra(NotifyChannels.EXTRA_CARD_ID);
        if (cardId == null || cardId.isEmpty()) return;
        String text = extractAnswer(intent);

        // The send is network I/O, which the main thread may not do: it runs on its own thread while
        // the broadcast is held open.
        PendingResult pending = goAsync();
        new Thread(() -> {
            boolean success = sendAnswer(context, cardId, text);
            NotificationManager nm = NotifyChannels.manager(context);
            if (success) {
                if (nm != null) nm.cancel(NotifyChannels.todoNotificationId(cardId));
                AutoLoopNotifications.onReplyReceived(cardId, text);
            } else {
                NotifyChannels.postReplyFailure(context, cardId);
            }
            pending.finish();
        }, "autoloop-reply").start();
    }

    private String extractAnswer(Intent intent) {
        Bundle results = RemoteInput.getResultsFromIntent(intent);
        // Typed text wins over the label from a choice button; with neither, the answer is an
        // empty string, which is still sent.
        if (results != null) {
            CharSequence typed = results.getCharSequence(NotifyChannels.KEY_TEXT_REPLY);
            if (typed != null && typed.length() > 0) return typed.toString();
        }
        String direct = intent.getStringExtra(NotifyChannels.EXTRA_REPLY_TEXT);
        return direct == null ? "" : direct;
    }

    private boolean sendAnswer(Context context, String cardId, String text) {
        HttpURLConnection conn = null;
        try {
            SharedPreferences sp = context.getSharedPreferences(NotifyChannels.PREFS, Context.MODE_PRIVATE);
            String baseUrl = sp.getString(NotifyChannels.KEY_BASE_URL, "");
            String deviceToken = sp.getString(NotifyChannels.KEY_DEVICE_TOKEN, "");
            // Without a saved base URL and token the reply cannot be sent, so this counts as
            // failure.
            if (baseUrl.isEmpty() || deviceToken.isEmpty()) return false;
            URL url = new URL(baseUrl + "/api/mobile/cards/" + pathSegment(cardId) + "/answer");
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            // Ten-second connect and read limits bound how long a failed send takes before the
            // failure notification appears.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestProperty("x-device-token", deviceToken);
            conn.setRequestProperty("x-console-request", "1");
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setDoOutput(true);
            JSONObject body = new JSONObject().put("type", "text").put("text", text);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = conn.getResponseCode();
            // Example: 200 or 204 gives 2 and succeeds, while 302 or 404 does not.
            return code / 100 == 2;
        } catch (Exception e) {
            // Malformed URLs, network errors and JSON errors all count as failure.
            return false;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private static String pathSegment(String value) throws UnsupportedEncodingException {
        // URLEncoder uses form encoding, so spaces become + and are then turned into %20. Dots are
        // encoded as well, so an id such as ".." cannot act as a dot path segment. Example: "a
        // b.c" becomes "a%20b%2Ec".
        return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace(".", "%2E");
    }
}
