// Stand-in for Google Cloud Messaging (Google Play services; not served by the registries, a push
// service): register hands out this app's registration id (made once, then the same on every
// call), and getMessageType reads the type a push carries ("gcm", a plain message, when none).
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
  public static final String MESSAGE_TYPE_MESSAGE = "gcm";
  public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
  public static final String MESSAGE_TYPE_DELETED = "deleted_messages";

  private static GoogleCloudMessaging instance;
  private String registrationId;

  public static synchronized GoogleCloudMessaging getInstance(Context context) {
    if (instance == null) {
      instance = new GoogleCloudMessaging();
    }
    return instance;
  }

  public synchronized String register(String... senderIds) throws IOException {
    if (senderIds.length == 0) {
      throw new IOException("MISSING_SENDER");
    }
    if (registrationId == null) {
      registrationId = "gcm-" + UUID.randomUUID();
    }
    return registrationId;
  }

  public String getMessageType(Intent intent) {
    String type = intent.getStringExtra("message_type");
    return type == null ? MESSAGE_TYPE_MESSAGE : type;
  }
}
