/*
 * Receives push-service callbacks. On success it ignores the token and runs the shared token
 * binder on the IO dispatcher. On error it treats the message as a push payload: it shows a local
 * notification, forwards the message to Unity and tracks it as an arrival.
 */
package app.analytics

import android.app.Application
import com.quavatro.ingkee.logger.IKLog
import com.pridalin.lovetigresse.verse.links.LinksUnity
import com.pridalin.lovetigresse.verse.links.cmd.UnityCmd
import app.fcm.FcmTokenCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asExecutor
import org.json.JSONObject

internal class FcmTokenListener(private val application: Application) : FcmTokenCallback {
    override fun onSuccess(token: String) {
        Dispatchers.IO.asExecutor().execute(FcmTokenBinder.INSTANCE)
    }

    override fun onError(msg: String) {
        try {
            val json = JSONObject(msg)
            // The notification block is itself a JSON string, so it is parsed a second time; a
            // missing key throws into the catch below.
            val notificationJson = JSONObject(json.getString("notification"))
            val title = notificationJson.optString("title") ?: ""
            val body = notificationJson.optString("body") ?: ""

            PushMessenger.showNotification(application, title, body, msg)

            // Send fcm message to unity.
            LinksUnity.getInstance().sendMessageToUnity(UnityCmd.SATELLITE_PUSH_MESSAGE_RECEIVED, msg)
            PushMessenger.trackPushMessage(application,false, "14", json)
        } catch (ignore: Throwable) {
            IKLog.e("LV_FCM", "Parse fcm msg error: $msg, ${ignore.message}")
        }
    }
}
