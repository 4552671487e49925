package cool.autoloop.console.notify;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

import cool.autoloop.console.R;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NotifyChannels {

    public static final String CHANNEL_TODO = "autoloop_todo";
    public static final String CHANNEL_NODE_DONE = "autoloop_node_done";
    public static final String CHANNEL_SESSION = "autoloop_session";

    static final String PREFS = "autoloop_notify";
    /**
     * Upper bound on remembered dedupe keys; once it is reached, claimPersistent evicts half of
     * them.
     */
    private static final int CLAIMED_MAX = 500;
    private static final String PREF_CLAIMED = "claimed_keys";

    static final String KEY_TEXT_REPLY = "autoloop_direct_reply";
    static final String KEY_DEVICE_TOKEN = "deviceToken";
    static final String KEY_BASE_URL = "baseUrl";

    static final String EXTRA_ROUTE_PAGE = "autoloop_route_page";
    static final String EXTRA_ROUTE_SESSION = "autoloop_route_session";
    static final String EXTRA_ROUTE_CARD = "autoloop_route_card";
    static final String EXTRA_REPLY_TEXT = "replyText";
    static final String EXTRA_CARD_ID = "cardId";

    static final String ACTION_REPLY = "cool.autoloop.console.notify.REPLY";

    // 华为桌面角标 provider。
    private static final String HUAWEI_BADGE_URI = "content://com.huawei.android.launcher.settings/badge/";
    private static final String HUAWEI_BADGE_METHOD = "change_badge";

    private NotifyChannels() {}

    static NotificationManager manager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static void createAll(Context context) {
        // Notification channels exist only from Android O, so older versions post without them.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = manager(context);
        create(nm, CHANNEL_TODO, "待我决策", NotificationManager.IMPORTANCE_HIGH);
        create(nm, CHANNEL_NODE_DONE, "节点完成", NotificationManager.IMPORTANCE_DEFAULT);
        create(nm, CHANNEL_SESSION, "会话新回复", NotificationManager.IMPORTANCE_HIGH);
    }

    private static void create(NotificationManager nm, String id, String name, int importance) {
        // Existing channels are left as they are, so repeated calls are harmless.
        if (nm.getNotificationChannel(id) != null) return;
        nm.createNotificationChannel(new NotificationChannel(id, name, importance));
    }

    /** 按 key 持久去重，返回 true 表示首次占位、允许发本条。 */
    public static synchronized boolean claimPersistent(Context context, String key) {
        if (key == null || key.isEmpty()) return false;
        SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // The set returned by getStringSet must not be modified, so a copy is edited and written
        // back. Making the method synchronized stops two callers in this process from losing each
        // other's key.
        Set<String> claimed = new HashSet<>(sp.getStringSet(PREF_CLAIMED, new HashSet<>()));
        if (claimed.contains(key)) return false;
        if (claimed.size() >= CLAIMED_MAX) {
            // Set 无序，无法精确区分"最早"，删除迭代顺序靠前的一半作近似。
            int removeCount = CLAIMED_MAX / 2;
            // Example: with 500 keys stored, 250 are dropped and the new key is added, leaving
            // 251.
            Iterator<String> it = claimed.iterator();
            for (int i = 0; i < removeCount && it.hasNext(); i++) {
                it.next();
                it.remove();
            }
        }
        claimed.add(key);
        sp.edit().putStringSet(PREF_CLAIMED, claimed).apply();
        return true;
    }

    static PendingIntent openApp(Context context, String page, String sessionId, String cardId,
            JSONObject descriptor) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch == null) launch = new Intent();
        // NEW_TASK lets a non-activity context start the activity, while CLEAR_TOP with SINGLE_TOP
        // reuses a running top activity, which then receives the intent through handleOnNewIntent.
        launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        String origin = descriptor.optString("consoleOrigin", "");
        // With a consoleOrigin the route travels as one JSON string in the "data" extra, which
        // dispatchLaunchRoute does not read; without one, the three route extras are set for it.
        if (!origin.isEmpty()) {
            JSONObject route = new JSONObject();
            try {
                route.put("consoleOrigin", origin);
                route.put("route", descriptor.optJSONObject("click"));
            } catch (JSONException e) {
                // A null PendingIntent leaves the notification without a tap action.
                return null;
            }
            launch.putExtra("data", route.toString());
        } else {
            launch.putExtra(EXTRA_ROUTE_PAGE, page);
            launch.putExtra(EXTRA_ROUTE_SESSION, sessionId);
            launch.putExtra(EXTRA_ROUTE_CARD, cardId);
        }
        // requestCode 由 consoleOrigin 与 click 内容组合得出，不同点击目标各自对应一个 PendingIntent。
        JSONObject clickObj = descriptor.optJSONObject("click");
        String clickIdRaw = clickObj != null ? clickObj.toString() : "";
        // Example: an empty origin with no click gives ":".hashCode(), so all such notifications
        // share one PendingIntent and FLAG_UPDATE_CURRENT keeps only the latest extras.
        int requestCode = (origin + ":" + clickIdRaw).hashCode();
        return PendingIntent.getActivity(context, requestCode, launch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static void setBadge(Context context, int count) {
        // Negative counts are clamped to zero, and the stored value is what getBadge returns.
        int value = Math.max(0, count);
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt("badge", value).apply();
        Bundle extras = new Bundle();
        extras.putString("package", context.getPackageName());
        // The launcher provider is given the activity class as the package name plus
        // ".MainActivity".
        extras.putString("class", context.getPackageName() + ".MainActivity");
        extras.putInt("badgenumber", value);
        try {
            context.getContentResolver().call(Uri.parse(HUAWEI_BADGE_URI), HUAWEI_BADGE_METHOD, null, extras);
        } catch (RuntimeException ignored) {
            // 非华为 ROM 下 provider 不存在，静默忽略。
        }
    }

    static int getBadge(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt("badge", 0);
    }
    static int todoNotificationId(String cardId) {
        return ("todo:" + cardId).hashCode();
    }

    private static String optText(JSONObject source, String key, String fallback) {
        // A JSON null is treated as absent, so the string "null" never reaches the notification
        // text.
        if (source == null || source.isNull(key)) return fallback;
        return source.optString(key, fallback);
    }

    public static void postDescriptor(Context context, JSONObject descriptor, String channel) {
        boolean isTodo = CHANNEL_TODO.equals(channel);
        boolean isSession = CHANNEL_SESSION.equals(channel);
        String resolvedChannel = isTodo ? CHANNEL_TODO : (isSession ? CHANNEL_SESSION : CHANNEL_NODE_DONE);
        // Descriptors without an id all share the hashCode of "notify", so each one replaces the
        // previous one.
        String id = optText(descriptor, "id", "notify");
        JSONObject click = descriptor.optJSONObject("click");
        String page = optText(click, "page", "");
        String sessionId = optText(click, "sessionId", "");
        // click.cardId 可能显式为 null，需手动检查，否则会把字符串 "null" 写进 Intent extra。
        String cardId = (click != null && click.has("cardId") && !click.isNull("cardId"))
                ? String.valueOf(click.opt("cardId"))
                : "";
        String title = optText(descriptor, "title", "Autoloop 通知");
        String body = optText(descriptor, "body", "");
        String shortBody = optText(descriptor, "shortBody", "");
        // A shortBody, when given, replaces body for the collapsed text, and a longBody, when
        // given, replaces it in the expanded style.
        String bodySource = shortBody.isEmpty() ? body : shortBody;
        String longBody = optText(descriptor, "longBody", "");
        String bigText = longBody.isEmpty() ? bodySource : longBody;
        String subtitle = optText(descriptor, "subtitle", "");

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, resolvedChannel)
                .setSmallIcon(R.drawable.ic_stat_autoloop)
                .setContentIntent(openApp(context, page, sessionId, cardId, descriptor))
                .setContentTitle(title)
                .setContentText(bodySource)
                .setStyle(new NotificationCompat.BigTextStyle().setBigContentTitle(title).bigText(bigText))
                // 待我决策通知点开后不自动消失。
                .setAutoCancel(!isTodo);
        if (!subtitle.isEmpty()) builder.setSubText(subtitle);

        // 待我决策通知附带快捷回复与 RemoteInput 直回。
        if (isTodo) {
            addReplyActions(context, builder, descriptor);
        }

        NotificationManager nm = manager(context);
        if (nm != null) {
            // No tag is passed, so cancelTagged never matches these notifications; they are
            // removed by id.
            nm.notify(id.hashCode(), builder.build());
        }
    }

    private static void addReplyActions(Context context, NotificationCompat.Builder builder, JSONObject descriptor) {
        String cardId = descriptor.optString("id", "").replaceFirst("^todo:", "");
        JSONObject reply = descriptor.optJSONObject("reply");
        JSONArray choices = reply != null ? reply.optJSONArray("choices") : null;
        String[] choiceLabels = new String[choices == null ? 0 : choices.length()];
        if (choices != null) {
            for (int i = 0; i < choices.length(); i++) {
                JSONObject choice = choices.optJSONObject(i);
                // Object choices use label and then id, while plain values are used as strings.
                String label = choice != null ? choice.optString("label", choice.optString("id", "")) : String.valueOf(choices.opt(i));
                choiceLabels[i] = label;
                // Empty labels keep their slot in choiceLabels but get no action button.
                if (label.isEmpty()) continue;
                Intent replyIntent = replyIntent(context, cardId);
                replyIntent.putExtra(EXTRA_REPLY_TEXT, label);
                // Each choice needs its own request code, because with a shared one
                // FLAG_UPDATE_CURRENT would make every button carry the last label. Example: a
                // card hash h gives h+1, h+2 and so on.
                PendingIntent replyPending = PendingIntent.getBroadcast(context, cardId.hashCode() + i + 1, replyIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                builder.addAction(new NotificationCompat.Action.Builder(android.R.drawable.ic_menu_send, label, replyPending).build());
            }
        }

        // The RemoteInput offers the same labels as suggested replies, and a typed or chosen
        // answer arrives under KEY_TEXT_REPLY.
        RemoteInput textInput = new RemoteInput.Builder(KEY_TEXT_REPLY).setLabel("输入回复").setChoices(choiceLabels).build();
        Intent inputIntent = replyIntent(context, cardId);
        // The offset of 97 keeps this request code apart from the choice codes, which start at
        // h+1, as long as there are fewer than 96 choices.
        // Mutable, so that the system can add the typed text to it (choice buttons stay immutable).
        PendingIntent inputPending = PendingIntent.getBroadcast(context, cardId.hashCode() + 97, inputIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        builder.addAction(new NotificationCompat.Action.Builder(android.R.drawable.ic_menu_edit, "文字回复", inputPending).addRemoteInput(textInput).build());
    }

    private static Intent replyIntent(Context context, String cardId) {
        return new Intent(context, NotifyReplyReceiver.class).setAction(ACTION_REPLY).putExtra(EXTRA_CARD_ID, cardId);
    }

    /** direct reply 失败时补发"直复失败，请重试"占位通知（复用同 cardId 的 todo 通知 id，用户可重新选择/输入）。 */
    static void postReplyFailure(Context context, String cardId) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_TODO)
                .setSmallIcon(R.drawable.ic_stat_autoloop)
                .setContentTitle("直复失败，请重试")
                .setContentText("回复未送达，请重新选择或输入")
                .setAutoCancel(false);
        NotificationManager nm = manager(context);
        if (nm != null) {
            // The todo notification's reply actions and tap target carry over, so the answer can be
            // given again.
            for (StatusBarNotification shown : nm.getActiveNotifications()) {
                if (shown.getId() != todoNotificationId(cardId) || shown.getTag() != null) continue;
                Notification todo = shown.getNotification();
                builder.setContentIntent(todo.contentIntent);
                for (int i = 0; i < NotificationCompat.getActionCount(todo); i++) builder.addAction(NotificationCompat.getAction(todo, i));
            }
            nm.notify(todoNotificationId(cardId), builder.build());
        }
    }
}
