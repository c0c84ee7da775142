/*
 * Holds one behavior report, such as a scene view or click, ready for Moshi serialization. The
 * caller supplies session, scene and click fields. Parameters left out are filled from
 * `IKApm.initData`, `Build` and the current clock each time an instance is built. Values fall back
 * to "" or 0 when `initData` is null. `@JvmOverloads` lets Java callers skip trailing defaulted
 * parameters.
 */
package com.galleza.common.apm.apmcore.model.reportnetwork

import android.os.Build

import androidx.annotation.Keep

import com.galleza.common.apm.apmcore.IKApm
import com.galleza.common.apm.apmcore.model.CommonEnvExtraData
import com.galleza.common.apm.apmcore.utils.formatDateTime
import com.galleza.common.apm.apmcore.utils.getDefaultMoshi
import com.quavatro.ingkee.logger.IKLog

import com.squareup.moshi.JsonClass

/**
 * 行为上报网络数据
 */
@Keep
@JsonClass(generateAdapter = true)
data class BehaviorReportData @JvmOverloads constructor(
    val sessionId: String,
    val createTime: String,

    val sceneId: String,
    val sceneName: String,
    val sceneType: String?,
    val sceneActionType: String?,

    val parentSceneId: String?,
    val parentSceneName: String?,
    val visibleDuration: String?,

    val clickInfo: BehaviorClickData?,

    val reportType: String = "USERINFO",
    val appName: String = IKApm.initData?.appName ?: "",
    val appVersion: String = IKApm.initData?.appVersion ?: "",
    val system: String = Build.VERSION.SDK_INT.toString(),
    val platform: Int = 2,
    val machine: String = "${Build.BRAND} ${Build.MODEL}",
    val appFirstStartTime: String = IKApm.initData?.startupTimeFormatString ?: "",
    val time: String = formatDateTime(System.currentTimeMillis()),
    val userId: Long = IKApm.initData?.dataAccessor?.getUserId() ?: 0L,
    val area: String = IKApm.initData?.dataAccessor?.getDeviceId() ?: "",
    val sdkVersion: String = "3.0.2-Beta06",
    val data: String = CommonEnvExtraData().let {
        /**
         * Catching here keeps a serialization failure from aborting construction of the whole
         * report.
         */
        try {
            // Environment extras are embedded as a JSON string inside the report, not as a nested
            // object.
            getDefaultMoshi().adapter(CommonEnvExtraData::class.java).toJson(it)
        } catch (t: Throwable) {
            // The failing object's `toString` is logged before `data` is left empty.
            IKLog.e("$it, Json parse fail", t)
            ""
        }
    }
)
