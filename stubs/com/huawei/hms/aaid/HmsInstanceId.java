/*
 * Stand-in for Huawei HMS's HmsInstanceId, which no registry here serves. getToken refuses a
 * missing app id, as the real one does, and otherwise returns this install's token for that app id
 * and scope: made once at random and kept in the app's preferences.
 */
package com.huawei.hms.aaid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class HmsInstanceId {
  private final Context context;

  private HmsInstanceId(Context context) {
    this.context = context;
  }

  public static HmsInstanceId getInstance(Context context) {
    return new HmsInstanceId(context.getApplicationContext());
  }

  public String getToken(String appId, String scope) throws Exception {
    if (appId == null || appId.isEmpty()) throw new Exception("missing app id");
    SharedPreferences prefs = context.getSharedPreferences("hms_instance_id", Context.MODE_PRIVATE);
    String key = appId + "/" + scope;
    String token = prefs.getString(key, null);
    if (token == null) {
      token = UUID.randomUUID().toString().replace("-", "");
      prefs.edit().putString(key, token).apply();
    }
    return token;
  }
}
