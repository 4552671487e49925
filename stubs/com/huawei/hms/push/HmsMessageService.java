/*
 * Stand-in for Huawei HMS push's HmsMessageService, which no registry here serves: a plain Android
 * Service whose callbacks the push kit would call. Only the members the app uses are here.
 */
package com.huawei.hms.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class HmsMessageService extends Service {
  public void onNewToken(String token) {}

  public void onTokenError(Exception e) {}

  public void onMessageReceived(RemoteMessage message) {}

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
