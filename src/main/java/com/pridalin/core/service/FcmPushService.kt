/*
 * Receives Firebase push messages and token refreshes and forwards them to the callbacks in the
 * shared observers deque. Each message is dropped unless it has an id not yet seen by this service
 * instance. Its text is then taken from the payload entry or built from its data, and passed to
 * every observer.
 */
package com.pridalin.core.service

import app.fcm.FcmTokenCallback
import app.json.JsonUtils
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.quavatro.ingkee.logger.IKLog
import java.util.concurrent.LinkedBlockingDeque

class FcmPushService : FirebaseMessagingService() {
    companion object {
        /**
         * Kept in the companion, so callbacks registered elsewhere receive events from whichever
         * service instance the system creates.
         */
        val observers by lazy { LinkedBlockingDeque<FcmTokenCallback>() }
    }

    // Message ids already delivered, so duplicates are skipped
    private val handledMsgId by lazy { LinkedHashSet<String>() }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        // Falls back to the plain message_id key; a message with neither key is dropped.
        val msgId = message.bundle.getString("google.message_id") ?: message.bundle.getString("message_id")
        IKLog.d("LV_FCM", "Receive fcm message: $msgId")
        if (msgId == null) {
            return
        }
        if (handledMsgId.contains(msgId)) {
            return
        } else {
            handledMsgId.add(msgId)
        }
        // A payload entry is forwarded unchanged; otherwise the whole data map is serialized.
        val info = message.data["payload"] ?: JsonUtils.toJson(message.data)
        if (info == null) {
            IKLog.e("LV_FCM", "Fcm Data is null.")
            return
        }
        IKLog.d("LV_FCM", "Fcm data: $info")
        observers.forEach {
            it.onError(info)
        }
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        IKLog.d("LV_FCM", "Receive new token: $token")
        // Every registered observer receives each refreshed token.
        observers.forEach {
            it.onSuccess(token)
        }
    }
}
