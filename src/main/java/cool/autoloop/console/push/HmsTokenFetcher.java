/*
 * Reads the app id from the bundled AppGallery Connect config and asks HmsInstanceId for a token
 * under the HCM scope. Every failure becomes false or null, so callers need not catch anything.
 * fetch calls hasCredentials first, so a missing app id returns null before HMS is asked for a
 * token.
 */
package cool.autoloop.console.push;

import android.content.Context;

import com.huawei.agconnect.config.AGConnectServicesConfig;
import com.huawei.hms.aaid.HmsInstanceId;

/**
 * Fetches an HMS push token using the app id from the AppGallery Connect config.
 */
final class HmsTokenFetcher {
  private HmsTokenFetcher() {}

  /** Has HMS push credentials been bundled (no network; "APK built with credentials" vs "not")? */
  static boolean hasCredentials(Context ctx) {
    try {
      // Throwable is caught, so a missing config or missing classes count as no credentials.
      String appId = AGConnectServicesConfig.fromContext(ctx).getString("client/app_id");
      return appId != null && !appId.isEmpty();
    } catch (Throwable ignored) {
      return false;
    }
  }

  /**
   * Requests a token with the "HCM" scope.
   *
   * <p>Call it from a background thread; it blocks. Returns null on any failure (no credentials,
   * no token, or an error from HMS).
   */
  static String fetch(Context ctx) {
    try {
      if (!hasCredentials(ctx)) return null;
      String appId = AGConnectServicesConfig.fromContext(ctx).getString("client/app_id");
      String tk = HmsInstanceId.getInstance(ctx).getToken(appId, "HCM");
      return tk == null || tk.isEmpty() ? null : tk;
    } catch (Throwable ignored) {
      return null; // getToken throws when HMS is missing/unsubscribed
    }
  }
}
