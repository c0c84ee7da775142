/*
 * Tracks incoming FCM pushes on top of the base push service. handleIntent lets the base class
 * handle the intent first, then reads the "payload" extra. An empty payload sends TrackPushError,
 * and a payload equal to the previous one is dropped. Any other payload is parsed as JSON and
 * reported through TrackPushArrive with its proto id, arrival time, task id, network and
 * notification flags. Parse failures are only logged, and the duplicate check relies on
 * lastPayload held by this service instance.
 */
package com.pridalin.core.service

import android.content.Intent
import com.wellara.luban.comm.push.platform.fcm.LubanFcmMessagingService
import com.quavatro.ingkee.logger.IKLog
import com.pridalin.common.base.push.PushStatusHelper
import com.pridalin.lovetigresse.common.track.TrackPushArrive
import com.pridalin.lovetigresse.common.track.TrackPushError
import org.json.JSONObject

class LoversFcmMessagingService : LubanFcmMessagingService() {

    /**
     * Only the latest payload is remembered, so the sequence A, B, A tracks all three; a new
     * service instance starts from "".
     */
    var lastPayload = ""

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        IKLog.i("LubanCommMsg_service", "onNewToken")
    }

    /**
     * super runs first, so empty and duplicate payloads still get the base class's handling; the
     * code below only does logging and tracking.
     */
    override fun handleIntent(intent: Intent?) {
        super.handleIntent(intent)
        intent?.extras?.run {
            //日志打点发送
            IKLog.i("LubanCommMsg_service", "handleIntent = $this")
            // let is used on a nullable String, so a missing extra and an empty one both take the
            // error branch.
            getString("payload").let {
                if (it.isNullOrEmpty()) {
                    // 解析空 推送消息
                    TrackPushError("handleIntent=$this").sendTrack()
                    // This is a non-local return out of the inline blocks, which ends
                    // handleIntent.
                    return
                } else {
                    IKLog.i("LubanCommMsg_service", "收到推送消息: $it")
                    if (it == lastPayload) {
                        IKLog.e("LubanCommMsg_service", "忽略重复消息")
                        return
                    }
                    // The payload is recorded before parsing, so one that later fails to parse
                    // still counts as seen.
                    lastPayload = it
                }
                //发送日志数据
                try {
                    val jsonObject = JSONObject(it)
                    IKLog.w("LubanCommMsg_service", "handleIntent，发送埋点")
                    // proto_id is looked up in order: top level, then the nested "payload" JSON
                    // string, then "data". A missing "payload" is passed over; if "data" is
                    // missing, parsing "" throws, and the catch below skips tracking.
                    var protoId = jsonObject.optString("proto_id")
                    if (protoId.isEmpty() && jsonObject.optString("payload").isNotEmpty()) {
                        val obj = JSONObject(jsonObject.optString("payload"))
                        protoId = obj.optString("proto_id")
                    }
                    if (protoId.isEmpty()) {
                        val obj = JSONObject(jsonObject.optString("data"))
                        protoId = obj.optString("proto_id")
                    }
                    // The time is in epoch milliseconds as a string, taskid is "" when absent, the
                    // Wi-Fi flag is "2" on Wi-Fi and "1" otherwise, the notification flag is "1"
                    // or "0", and the last argument is the raw payload.
                    TrackPushArrive(
                        protoId,
                        System.currentTimeMillis().toString(),
                        jsonObject.optString("taskid"),
                        "14",
                        if (PushStatusHelper.isWifiConnected()) "2" else "1",
                        if (PushStatusHelper.isNotificationEnabled(application)) "1" else "0",
                        it

                    ).sendTrack()
                } catch (e: Exception) {
                    e.printStackTrace()
                    IKLog.e("LubanCommMsg_service, 发送日志失败：$e")
                }

            }
        }
    }

}
