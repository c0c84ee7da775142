/*
 * Sets up Firebase, notification channels and the push observer at app start, binds the push token
 * after login, and shows and tracks incoming pushes. onAppCreate must run first: it replaces the
 * registered FcmPushService observers with one FcmTokenListener, which later calls
 * showNotification and trackPushMessage. Notifications go to a channel created on each show, not
 * to the one registered at start.
 */
package app.analytics

import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationChannelGroup
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import app.common.base.support.json.BackgroundState
import com.quavatro.ingkee.logger.IKLog
import com.pridalin.core.service.FcmPushService
import com.pridalin.lovetigresse.common.track.TrackPushArrive
import com.pridalin.lovetigresse.common.track.TrackPushClick
import com.pridalin.lovetigresse.common.track.TrackPushError
import com.pridalin.lovetigresse.verse.GamesActivity
import com.vincent.loveselected.loveverse.R
import com.google.firebase.FirebaseApp
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asExecutor
import org.json.JSONObject

object PushMessenger : ComponentLifecycle() {

    override fun onAppCreate(application: Application) {
        super.onAppCreate(application)
        FirebaseApp.initializeApp(application)

        // Channel groups and channels exist only from API 26, so older devices skip this block.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notification channel.
            val nm = application.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.createNotificationChannelGroup(
                NotificationChannelGroup(DEFAULT_CHANNEL_GROUP, "LOVEVERSE_CHANNEL_GROUP")
            )
            nm.createNotificationChannel(NotificationChannel(
                DEFAULT_CHANNEL, "LOVEVERSE_CHANNEL", NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                group = DEFAULT_CHANNEL_GROUP
            })
        }

        // Fcm push observer.
        FcmPushService.observers.clear()
        // The list is cleared first, so repeated onAppCreate calls leave one listener instead of
        // stacking duplicates that would each handle the same push.
        FcmPushService.observers.add(FcmTokenListener(application))
    }

    override fun onLogin(uid: Long) {
        super.onLogin(uid)
        IKLog.d(TAG, "User has login: $uid")
        // Token binding runs off the main thread, the same way as when the push service reports
        // success.
        Dispatchers.IO.asExecutor().execute(FcmTokenBinder.INSTANCE)
    }

    private val TAG: String = "LV_FCM"

    internal fun showNotification(context: Context, title: String, content: String, payload: String) {
        val nm = NotificationManagerCompat.from(context)
        // Without permission nothing is posted, but the caller's tracking still runs because this
        // only returns.
        if (!nm.areNotificationsEnabled()) {
            IKLog.e(TAG, "No notification permission.")
            return
        }

        // Set channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm1 = NotificationManagerCompat.from(context)
            val id = "LV_DEFAULT_CHANNEL_ID"
            val ringtoneUri = Settings.System.DEFAULT_NOTIFICATION_URI
            val audioAttr = Notification.AUDIO_ATTRIBUTES_DEFAULT
            // The channel is rebuilt on every call; once a channel with this id exists, Android
            // keeps its existing sound, light and vibration settings, so these values take effect
            // only the first time.
            val channel = NotificationChannel(id, id, NotificationManager.IMPORTANCE_DEFAULT)
            channel.description = null
            channel.group = null
            channel.setShowBadge(true)
            channel.setSound(ringtoneUri, audioAttr)
            channel.enableLights(false)
            channel.lightColor = 0
            channel.vibrationPattern = null
            channel.enableVibration(false)
            nm1.createNotificationChannel(channel)
        }

        // The tapped notification hands the raw push JSON to GamesActivity in the "payload" extra.
        val intent = Intent(context, GamesActivity::class.java).apply {
            putExtra("payload", payload)
        }
        // From API 31 a PendingIntent must declare mutability, so FLAG_MUTABLE is used there;
        // older versions use FLAG_UPDATE_CURRENT.
        val flag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.FLAG_MUTABLE
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }

        // Using uptime as the request code gives each notification its own PendingIntent; toInt
        // keeps the low 32 bits, so an uptime of 5,000,000,000 ms becomes 705,032,704.
        val pi = PendingIntent.getActivity(
            context, SystemClock.uptimeMillis().toInt(), intent, flag)
        // The builder names LV_DEFAULT_CHANNEL_ID, the channel created above, not DEFAULT_CHANNEL
        // from onAppCreate.
        val notification = NotificationCompat.Builder(context, "LV_DEFAULT_CHANNEL_ID")
            .setContentTitle(title)
            .setContentText(content)
            .setSmallIcon(R.drawable.ic_launcher_logo)
            .setContentIntent(pi)
            .setAutoCancel(true)
            .build()

        // Show.
        val id = SystemClock.uptimeMillis().toInt()
        // The id also comes from uptime, so each push appears as a new notification instead of
        // replacing the last.
        nm.notify(id, notification)

        IKLog.d(TAG, "Notification showed.")
    }

    private const val DEFAULT_CHANNEL = "LOVEVERSE_DEFAULT_CHANNEL"
    private const val DEFAULT_CHANNEL_GROUP = "LOVEVERSE_DEFAULT_CHANNEL_GROUP"

    private const val CHANNEL_ID = "LubanCommMsg"

    // 推送点击或到达埋点
    fun trackPushMessage(context: Context, isClick: Boolean, channelType: String, jsonObject: JSONObject) {
        // Sends one analytics event per push: an error event when task_id is absent, otherwise a
        // click or an arrival event carrying the whole JSON. Any exception is printed and logged,
        // and no event is sent.
        try {
            val data = jsonObject.toString()
            var impressionId = jsonObject.optString("task_id")
            // task_id becomes the impression id; without it, only the error event with the full
            // data is recorded.
            if (impressionId.isNullOrEmpty()) {
                TrackPushError(
                    "isClick=$isClick,channelType=$channelType,completeData=$data"
                ).sendTrack()
                return
            }
            // The value is 1 when notifications are enabled, and 0 when they are disabled or the
            // check throws.
            var theSwitch = try {
                if (NotificationManagerCompat.from(context).areNotificationsEnabled()) 1 else 0
            } catch (t: Throwable) {
                0
            }
            val theSwitchExtra = theSwitch.toString()

            val evt = if (isClick) {
                IKLog.d(TAG, "Send fcm msg click track.")
                // Clicks read proto_id only at the top level, so a missing key sends an empty push
                // id.
                val pushId = jsonObject.optString("proto_id")
                TrackPushClick(
                    pushId,
                    impressionId,
                    theSwitchExtra,
                    channelType,
                    Build.BRAND,
                    Build.MODEL,
                    data
                )
            } else {
                IKLog.d(TAG, "Send receive fcm msg track.")
                var pushId = jsonObject.optString("proto_id")
                // proto_id is searched at top level, then in the JSON under "payload", then under
                // "data". A missing "payload" key is skipped; a missing "data" key yields "", and
                // JSONObject("") throws, so no arrival event is sent.
                if (pushId.isNullOrEmpty()) {
                    val payload = jsonObject.optString("payload")
                    // For {"task_id":"t1","payload":"{\"proto_id\":\"p9\"}"} the payload string is
                    // parsed and pushId becomes p9.
                    val subJson = if (payload.isNotEmpty()) JSONObject(payload) else JSONObject()
                    pushId = subJson.optString("proto_id")
                }
                if (pushId.isNullOrEmpty()) {
                    val data = jsonObject.optString("data")
                    val subJson = JSONObject(data)
                    pushId = subJson.optString("proto_id")
                }
                // An arrival records the current wall-clock time, and sends 2 when BackgroundState
                // reports the app in the background, else 1.
                TrackPushArrive(
                    pushId,
                    System.currentTimeMillis().toString(),
                    impressionId,
                    channelType,
                    if (BackgroundState.inBackground) "2" else "1",
                    theSwitchExtra,
                    data
                )
            }
            evt.sendTrack()
        } catch (ex: Exception) {
            ex.printStackTrace()
            IKLog.e(CHANNEL_ID, ex.message)
        }
    }
}
