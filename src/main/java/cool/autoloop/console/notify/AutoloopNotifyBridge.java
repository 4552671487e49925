/*
 * JavaScript interface exposed to the page as window.AutoloopNotify. WebView calls these methods
 * off the main thread, so most of them parse their JSON and do the work in a task posted to the
 * main looper. Those tasks swallow exceptions, so malformed input is simply dropped. The methods
 * post notifications (deduplicated through claimPersistent) and remove them by rebuilding the ids
 * and tags used when posting. They also store state that other classes read: the reply context,
 * the reply callback, the active session and the pending launch route.
 */
package cool.autoloop.console.notify;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.webkit.JavascriptInterface;

import cool.autoloop.console.push.AutoLoopPushService;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 注入 Web 层的 window.AutoloopNotify 接口。
 */
final class AutoloopNotifyBridge {

    private final AutoLoopNotifications plugin;
    private final Handler main = new Handler(Looper.getMainLooper());

    AutoloopNotifyBridge(AutoLoopNotifications plugin) {
        this.plugin = plugin;
    }

    @JavascriptInterface
    public void setReplyContext(String json) {
        main.post(() -> {
            try {
                JSONObject o = new JSONObject(json);
                String deviceToken = o.optString("deviceToken", "");
                String baseUrl = o.optString("baseUrl", "");
                SharedPreferences prefs = plugin.getContext()
                        .getSharedPreferences(NotifyChannels.PREFS, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                // A reply request needs both values, so if either is missing both are removed and
                // NotifyReplyReceiver.sendAnswer fails instead of using a stale pair.
                if (deviceToken.isEmpty() || baseUrl.isEmpty()) {
                    editor.remove(NotifyChannels.KEY_DEVICE_TOKEN).remove(NotifyChannels.KEY_BASE_URL);
                } else {
                    editor.putString(NotifyChannels.KEY_DEVICE_TOKEN, deviceToken)
                            .putString(NotifyChannels.KEY_BASE_URL, baseUrl);
                }
                editor.apply();
            } catch (Exception ignored) {}
        });
    }

    @JavascriptInterface
    public void notify(String json) {
        main.post(() -> {
            try {
                JSONObject o = new JSONObject(json);
                String kind = o.optString("kind", "todo");
                String channel = NotifyChannels.CHANNEL_NODE_DONE;
                if ("todo".equals(kind)) channel = NotifyChannels.CHANNEL_TODO;
                else if ("session-reply".equals(kind) || "permission-request".equals(kind)) channel = NotifyChannels.CHANNEL_SESSION;
                // The dedupe key falls back to id and then to an empty string, which
                // claimPersistent rejects, so a descriptor with neither field is never shown.
                String key = o.optString("key", o.optString("id", ""));
                if (!NotifyChannels.claimPersistent(plugin.getContext(), key)) return;
                NotifyChannels.postDescriptor(plugin.getContext(), o, channel);
            } catch (Exception ignored) {}
        });
    }

    @JavascriptInterface
    public void cancel(String id) {
        if (id == null) return;
        // Matches notifications posted by postDescriptor, whose notification id is the hashCode of
        // the descriptor id.
        main.post(() -> NotificationManagerHolder.cancel(plugin.getContext(), id.hashCode()));
    }

    @JavascriptInterface
    public void clearNotifications(String json) {
        // 按 kind + ids 精确清理：既取消带 tag 的通知，也取消按 hashCode id 发出的本地通知。
        main.post(() -> {
            try {
                JSONObject o = new JSONObject(json);
                String kind = o.optString("kind", "");
                String origin = o.optString("origin", "");
                JSONArray ids = o.optJSONArray("ids");
                if (kind.isEmpty() || ids == null) return;
                NotificationManager nm = NotifyChannels.manager(plugin.getContext());
                if (nm == null) return;
                Set<String> exactTags = new HashSet<>();
                for (int i = 0; i < ids.length(); i++) {
                    String id = ids.optString(i, "");
                    if (id.isEmpty()) continue;
                    exactTags.add(AutoLoopPushService.notifyTag(kind, id, origin));
                    nm.cancel((kind + ":" + id).hashCode());
                }
                cancelTagged(nm, exactTags, null, null, null);
            } catch (Exception ignored) {}
        });
    }

    @JavascriptInterface
    public void pruneNotifications(String json) {
        // keep 中列出的 kind 内，未被保留的同源通知被取消；未列入 keep 的 kind 不受影响。
        main.post(() -> {
            try {
                JSONObject o = new JSONObject(json);
                JSONObject keep = o.optJSONObject("keep");
                String origin = o.optString("origin", "");
                if (keep == null) return;
                if (origin.isEmpty()) {
                    return;
                }
                String digest = AutoLoopPushService.sourceDigest(origin);
                // An empty digest would shrink the prefix in cancelTagged to "kind:" and match
                // every origin, so both an empty origin and an empty digest stop here.
                if (digest.isEmpty()) return;
                NotificationManager nm = NotifyChannels.manager(plugin.getContext());
                if (nm == null) return;
                Set<String> kinds = new HashSet<>();
                Set<String> keepTags = new HashSet<>();
                Iterator<String> it = keep.keys();
                while (it.hasNext()) {
                    String kind = it.next();
                    JSONArray ids = keep.optJSONArray(kind);
                    // Only kinds whose value is an array come into scope, so other kinds are left
                    // alone.
                    if (ids == null) continue;
                    kinds.add(kind);
                    for (int i = 0; i < ids.length(); i++) {
                        keepTags.add(AutoLoopPushService.notifyTag(kind, ids.optString(i, ""), origin));
                    }
                }
                cancelTagged(nm, null, kinds, keepTags, digest);
            } catch (Exception ignored) {}
        });
    }

    private static void cancelTagged(
            NotificationManager nm,
            Set<String> exactTags,
            Set<String> scopedKinds,
            Set<String> keepTags,
            String scopedDigest
    ) {
        // 使用通知 tag 做显式清理，避免把 hashCode id 解析成 kind，也不会影响
        // 未列入 keep map 的其他活跃 kind。
        StatusBarNotification[] active = nm.getActiveNotifications();
        for (StatusBarNotification notification : active) {
            String tag = notification.getTag();
            // Notifications posted without a tag, such as those from postDescriptor, are never
            // touched here.
            if (tag == null) continue;
            boolean matched = exactTags != null && exactTags.contains(tag);
            if (!matched && scopedKinds != null) {
                int separator = tag.indexOf(':');
                if (separator <= 0 || !scopedKinds.contains(tag.substring(0, separator))) continue;
                String prefix = tag.substring(0, separator + 1) + scopedDigest;
                matched = tag.startsWith(prefix) && !keepTags.contains(tag);
            }
            if (matched) {
                // The tag and the id together identify a tagged notification, so both are passed.
                nm.cancel(tag, notification.getId());
            }
        }
    }

    @JavascriptInterface
    public void onReply(String name) {
        if (name == null || name.trim().isEmpty()) {
            return;
        }
        // The name is trimmed here, and setReplyCallback still checks its shape.
        main.post(() -> plugin.setReplyCallback(name.trim()));
    }

    @JavascriptInterface
    public void setActiveSession(String sessionId) {
        // Runs directly on the bridge thread and relies on the field being volatile.
        AppVisibility.setActiveSession(sessionId);
    }

    @JavascriptInterface
    public String takeLaunchRoute() {
        return AutoLoopNotifications.takeLaunchRoute();
    }

    @JavascriptInterface
    public void setBadge(int count) {
        main.post(() -> NotifyChannels.setBadge(plugin.getContext(), count));
    }

    private static final class NotificationManagerHolder {
        static void cancel(Context context, int id) {
            NotificationManager nm = NotifyChannels.manager(context);
            if (nm != null) {
                nm.cancel(id);
            }
        }
    }
}
