/*
 * Stand-in for Huawei HMS push's RemoteMessage, which no registry here serves: it carries the
 * message's data field, a JSON string, as the push kit hands it to HmsMessageService.
 */
package com.huawei.hms.push;

public class RemoteMessage {
  private final String data;

  public RemoteMessage(String data) {
    this.data = data;
  }

  public String getData() {
    return data;
  }
}
