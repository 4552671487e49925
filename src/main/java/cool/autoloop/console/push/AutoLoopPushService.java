/*
 * Receives HMS push callbacks. Token refreshes and token errors are forwarded to AutoLoopPush, and
 * data messages become notification descriptors. onMessageReceived parses the data JSON and drops
 * the message when NotifyChannels.claimPersistent refuses its key. Otherwise it builds a
 * descriptor whose id groups repeats for the same card or session, and posts it on a channel
 * chosen by kind. notifyTag and sourceDigest are public helpers that build notification tags from
 * the kind, a title hash and an origin hash.
 */
package cool.autoloop.console.push;

import com.huawei.hms.push.HmsMessageService;
import com.huawei.hms.push.RemoteMessage;

import cool.autoloop.console.notify.AppVisibility;
import cool.autoloop.console.notify.NotifyChannels;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * HMS push data-message callback. Everything still comes only from the HCM data field:
 *
 * <pre>
 *   { "kind":"todo|node-done|session-reply|permission-request", "key":"uuid",
 *     "title":"Codex", "body":"REPLY NEEDED", "shortBody":"...", "longBody":"...",
 *     "consoleOrigin":"https://console.example",
 *     "route":{"page":"agent-rooms","sessionId":"..."} }
 * </pre>
 *
 * Use consoleOrigin to determine the environment and route to go back to the correct site after a
 * tap. The service does not create any base URL internally.
 */
public class AutoLoopPushService extends HmsMessageService {

  @Override
  public void onNewToken(String token) {
    super.onNewToken(token);
    // Refreshed tokens take the same cache-then-emit path as tokens fetched by startPush.
    AutoLoopPush.onToken(token);
  }

  @Override
  public void onTokenError(Exception e) {
    super.onTokenError(e);
    // Reported as INIT_FAILED; the exception itself is not passed on to the page.
    AutoLoopPush.emitStatus(false, AutoLoopPush.REASON_INIT_FAILED);
  }

  @Override
  public void onMessageReceived(RemoteMessage msg) {
    super.onMessageReceived(msg);
    if (msg == null) return;
    String raw = msg.getData();
    // Notification tray + route use only message.data; never a notification object selected by the
    // console.
    if (raw == null || raw.isEmpty()) return;
    // Any parse or posting exception is swallowed, and the message is quietly dropped.
    try {
      JSONObject d = new JSONObject(raw);
      String kind = d.optString("kind", "");
      String key = d.optString("key", "");
      // A message without a key is dropped before any claim, because the key is what gets claimed.
      if (key.isEmpty()) return;
      JSONObject route = d.optJSONObject("route");
      if ("session-reply".equals(kind) || "permission-request".equals(kind)) {
        String routeSessionId = route != null ? route.optString("sessionId", "") : "";
        // When the session should not be pushed, still claim the key so it is not shown later.
        if (!AppVisibility.shouldPushSession(routeSessionId)) {
          NotifyChannels.claimPersistent(this, key);
          return;
        }
        // When the session may be pushed, a key that is already claimed stops the message, just as
        // for the other kinds.
        if (!NotifyChannels.claimPersistent(this, key)) return;
      } else if (!NotifyChannels.claimPersistent(this, key)) {
        return;
      }
      JSONObject notification = descriptor(d, kind, route);
      NotifyChannels.postDescriptor(this, notification, channelFor(kind));
    } catch (Exception ignored) {
    }
  }

  // Defaulting is required both when the field is absent and when it is an explicit null.
  private static String optText(JSONObject object, String name, String fallback) {
    // Android's optString turns an explicit JSON null into the text "null", so isNull is checked
    // first.
    return object == null || object.isNull(name) ? fallback : object.optString(name, fallback);
  }

  private static JSONObject descriptor(JSONObject d, String kind, JSONObject route) throws Exception {
    JSONObject click = new JSONObject();
    if (route != null) {
      // Only these six route fields are copied into the click payload; other fields are dropped,
      // and explicit nulls are left out.
      for (String field : new String[] {"page", "cardId", "sessionId", "permissionId", "runId", "nodeId"}) {
        if (route.has(field) && !route.isNull(field)) click.put(field, route.opt(field));
      }
    }
    String cardId = optText(click, "cardId", "");
    String sessionId = optText(click, "sessionId", "");
    String id = "todo".equals(kind) && !cardId.isEmpty()
        ? "todo:" + cardId
        : ("session-reply".equals(kind) && !sessionId.isEmpty()
            ? "session-reply:" + sessionId
            : "permission-request".equals(kind) && !sessionId.isEmpty()
                ? "permission-request:" + sessionId
                : optText(d, "key", "notify"));
    String body = optText(d, "body", "");
    JSONObject notification = new JSONObject();
    notification.put("id", id)
        .put("key", optText(d, "key", ""))
        .put("kind", kind)
        .put("title", optText(d, "title", "Autoloop 通知"))
        .put("subtitle", optText(d, "subtitle", ""))
        .put("body", body)
        .put("shortBody", optText(d, "shortBody", body))
        .put("longBody", optText(d, "longBody", body))
        .put("consoleOrigin", optText(d, "consoleOrigin", ""))
        .put("click", click);
    if ("todo".equals(kind)) {
      // The native side offers no fixed choices, only free-text replies.
      notification.put("reply", new JSONObject().put("choices", new JSONArray()).put("allowText", true));
    }
    return notification;
  }

  /**
   * Notification-platform tag length is 40. A readable prefix keeps the group; the truncated
   * SHA-256 seed disambiguates different server sessions with similar titles. The source-origin
   * digest applies to sessionId as well; otherwise cowork.example and other.example could
   * visually coalesce a reused `default` sessionId.
   */
  public static String notifyTag(String kind, String title, String consoleOrigin) {
    String base = kind == null || kind.isEmpty() ? "autoloop" : kind;
    // Without a title, the tag is the truncated prefix alone.
    if (title == null || title.isEmpty()) return base.length() > 40 ? base.substring(0, 40) : base;
    // Sixteen hex characters, taken from the first 8 bytes of the title's SHA-256.
    String hash = hexDigest(title, 8);
    // If hashing fails, the kind is returned as is, without the 40-character truncation.
    if (hash.isEmpty()) return base;
    // The third argument is hashed by sourceDigest, so an empty value adds nothing to the scope.
    String scope = sourceDigest(consoleOrigin) + hash;
    // Example: a non-empty third argument gives a 4-character digest, so scope is 20 characters
    // and the prefix is capped at 19. With an empty one, scope is 16 and the cap is 23. Either
    // way, prefix, colon and scope total 40.
    int prefixMax = 40 - 1 - scope.length();
    String p = base.length() > prefixMax ? base.substring(0, prefixMax) : base;
    return p + ":" + scope;
  }

  /** Scope tags to the exact web origin; "" is the blank-session bucket and never leaves the device. */
  public static String sourceDigest(String consoleOrigin) {
    if (consoleOrigin == null || consoleOrigin.isEmpty()) return "";
    StringBuilder sb = new StringBuilder();
    try {
      MessageDigest md = MessageDigest.getInstance("SHA-256");
      byte[] dg = md.digest(consoleOrigin.getBytes(StandardCharsets.UTF_8));
      // Only the first 2 digest bytes are kept, which gives 4 hex characters.
      for (int i = 0; i < 2; i++) sb.append(String.format("%02x", dg[i]));
    } catch (Exception ignored) {
      return "";
    }
    return sb.toString();
  }

  private static String hexDigest(String input, int bytes) {
    try {
      MessageDigest md = MessageDigest.getInstance("SHA-256");
      byte[] dg = md.digest(input.getBytes(StandardCharsets.UTF_8));
      StringBuilder sb = new StringBuilder();
      // bytes must be at most 32, the SHA-256 length; a larger value throws inside the try and
      // yields "".
      for (int i = 0; i < bytes; i++) sb.append(String.format("%02x", dg[i]));
      return sb.toString();
    } catch (Exception e) {
      return "";
    }
  }

  /**
   * Unknown and empty kinds fall through to the node-done channel.
   */
  private static String channelFor(String kind) {
    if ("todo".equals(kind)) return NotifyChannels.CHANNEL_TODO;
    if ("session-reply".equals(kind) || "permission-request".equals(kind)) return NotifyChannels.CHANNEL_SESSION;
    return NotifyChannels.CHANNEL_NODE_DONE;
  }
}
