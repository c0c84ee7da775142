/*
 * Receives FCM callbacks and hands them to the shared push layer: message data goes to
 * MessageDispatcher, and new tokens go to PushTokenManager.
 */
package com.wellara.luban.comm.push.platform.fcm;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import app.json.JsonUtils;

import shared.platform.sdk.comm.push.dispatch.message.MessageDispatcher;
import shared.platform.sdk.comm.push.log.PushLog;
import shared.platform.sdk.comm.push.token.store.PushTokenManager;

import java.util.Map;

public class LubanFcmMessagingService extends FirebaseMessagingService {

  @Override
  public void onMessageReceived(RemoteMessage message) {
    super.onMessageReceived(message);

    Map<String, String> data = message.getData();
    PushLog.log("FcmPushPlugin", "onMessageReceived data:" + JsonUtils.toJson(data));
    // A payload entry is dispatched as its raw string. Without one, the whole data map is
    // serialized to JSON and dispatched instead, so an empty map is still forwarded. A payload key
    // with a null value dispatches nothing.
    if (data.containsKey("payload")) {
      String realData = data.get("payload");
      if (realData != null) {
        MessageDispatcher.dispatch(this, 14, realData);
      }
    } else {
      MessageDispatcher.dispatch(this, 14, JsonUtils.toJson(data));
    }
  }

  @Override
  public void onNewToken(String token) {
    PushLog.log("FcmPushPlugin", "onNewToken token:" + token);
    PushTokenManager.getInstance().setToken(token);

    PushTokenManager.getInstance().registerDevice(this);
    PushTokenManager.getInstance().reportToken(this);
  }
}
