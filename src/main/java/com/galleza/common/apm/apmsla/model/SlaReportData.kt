/*
 * Holds one SLA report for a network call, serialized to JSON by a Moshi-generated adapter.
 * Callers pass the per-call fields, and the defaulted ones are filled in at construction from
 * IKApm's init data, the device build and the clock, with empty strings or zero when that data is
 * null.
 */
package com.galleza.common.apm.apmsla.model

import android.os.Build
import androidx.annotation.Keep
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import com.galleza.common.apm.apmcore.IKApm
import com.galleza.common.apm.apmcore.model.CommonEnvExtraData
import com.galleza.common.apm.apmcore.utils.getDefaultMoshi
import com.galleza.common.apm.apmcore.utils.formatDateTime
import com.quavatro.ingkee.logger.IKLog

@Keep
@JsonClass(generateAdapter = true)
data class SlaReportData @JvmOverloads constructor(
    val callPath: String,
    @Json(name = "callTime")
    val timeCost: Long,
    val errorCode: Int,
    val timestamp: Long,
    val netType: String,
    val requestType: Int,
    val type: String,
    val errorMsg: String,
    val apmTraceId: Long,
    val remoteHost: String?,
    val httpCode: Int,
    val traceId: String?,
    val socketCode: Long,
    val reportType: String = "SLA",
    val appName: String = IKApm.initData?.appName ?: "",
    val appVersion: String = IKApm.initData?.appVersion ?: "",
    val system: String = Build.VERSION.SDK_INT.toString(),
    val platform: Int = 2,
    val machine: String = "${Build.BRAND} ${Build.MODEL}",
    val appFirstStartTime: String = IKApm.initData?.startupTimeFormatString ?: "",
    val time: String = formatDateTime(System.currentTimeMillis()),
    val userId: Long = IKApm.initData?.dataAccessor?.userId ?: 0L,
    val area: String = IKApm.initData?.dataAccessor?.deviceId ?: "",
    val sdkVersion: String = "3.0.2-Beta06",
    val data: String = CommonEnvExtraData().let {
            /**
             * The environment snapshot is stored as an embedded JSON string rather than a nested
             * object.
             */
            try {
                getDefaultMoshi().adapter(CommonEnvExtraData::class.java).toJson(it)
            } catch (e: Throwable) {
                // A serialization failure is logged and leaves data empty, so the report is still
                // constructed.
                IKLog.e("$it, Json parse fail", e)
                ""
            }
    }
) {
}
