/*
 * Holds the app's foreground flag and the session the web layer reports as open, and uses both to
 * decide whether a session notification should be pushed. Lifecycle callbacks write the flag, the
 * JavaScript bridge writes the session, and the check may run on any thread.
 */
package cool.autoloop.console.notify;

/**
 * Decides whether a session notification should be pushed: it is suppressed
 * only while the app is in the foreground and the user is viewing that exact
 * session. Both {@link #activeSessionId} and {@link #foreground} are
 * {@code volatile} so writes from the bridge and lifecycle callbacks are
 * immediately visible here.
 */
public final class AppVisibility {

    private static volatile String activeSessionId = "";
    private static volatile boolean foreground = false;

    private AppVisibility() {
    }

    public static boolean shouldPushSession(String sessionId) {
        if (!foreground) {
            return true;
        }
        // Example: in the foreground with active session "s1", a notification for "s1" is
        // suppressed, while "s2" or null is pushed; an empty active id lets everything through.
        return activeSessionId.isEmpty() || !activeSessionId.equals(sessionId);
    }

    static boolean isForeground() {
        return foreground;
    }

    /** Package-private: called from AutoloopNotifyBridge JS callbacks. */
    static void setActiveSession(String sessionId) {
        activeSessionId = sessionId == null ? "" : sessionId;
    }

    /**
     * Package-private: driven from AutoLoopNotifications' plugin lifecycle
     * callbacks.
     */
    static void setForeground(boolean value) {
        foreground = value;
    }
}
