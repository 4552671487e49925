/*
 * Stand-in for AppGallery Connect's AGConnectServicesConfig, which no registry here serves: it
 * reads the bundled assets/agconnect-services.json and answers a value by its slash-separated
 * path, or null when the file or the path is missing.
 */
package com.huawei.agconnect.config;

import android.content.Context;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class AGConnectServicesConfig {
  private final JSONObject config;

  private AGConnectServicesConfig(JSONObject config) {
    this.config = config;
  }

  public static AGConnectServicesConfig fromContext(Context context) {
    try (InputStream in = context.getAssets().open("agconnect-services.json")) {
      return new AGConnectServicesConfig(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
    } catch (Exception e) {
      return new AGConnectServicesConfig(new JSONObject());
    }
  }

  public String getString(String path) {
    JSONObject node = config;
    String[] parts = path.split("/");
    for (int i = 0; i < parts.length - 1 && node != null; i++) node = node.optJSONObject(parts[i]);
    return node == null || node.isNull(parts[parts.length - 1]) ? null : node.optString(parts[parts.length - 1], null);
  }
}
