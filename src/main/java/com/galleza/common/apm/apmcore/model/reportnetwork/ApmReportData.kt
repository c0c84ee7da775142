/*
 * Builds one report record for Moshi serialization. Only reportType must be passed; every other
 * property has a default taken at construction from IKApm.initData, the Build constants, the clock
 * or a fixed value. Several JSON keys differ from the property names, so changing a @Json name
 * changes the wire format.
 */
package com.galleza.common.apm.apmcore.model.reportnetwork

import android.os.Build
import androidx.annotation.Keep
import com.galleza.common.apm.apmcore.IKApm
import com.galleza.common.apm.apmcore.model.CommonEnvExtraData
import com.galleza.common.apm.apmcore.utils.getDefaultMoshi
import com.galleza.common.apm.apmcore.utils.formatDateTime
import com.quavatro.ingkee.logger.IKLog
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Defaults are evaluated on each construction, so time is the moment the object is built. When
 * initData is null, the string fields become empty and userId becomes 0.
 */
@Keep
@JsonClass(generateAdapter = true)
data class ApmReportData @JvmOverloads constructor(
        val reportType: String,
        @Json(name = "event_desc") val title: String? = null,
        @Json(name = "event_diagnosis") val diagnosis: String? = null,
        val duration: Long? = null,
        @Json(name = "statck_hash") val abnormalHash: String? = null,
        @Json(name = "statck_file") val extraFileUrl: String? = null,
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
        val data: String = CommonEnvExtraData().let { extra ->
            try {
                // data holds CommonEnvExtraData already encoded as JSON text, so the report
                // carries it as a quoted string, not a nested object.
                getDefaultMoshi().adapter(CommonEnvExtraData::class.java).toJson(extra)
            } catch (t: Throwable) {
                // Any serialization error is logged and data falls back to an empty string, so
                // building a report never fails because of this field.
                IKLog.e("$extra, Json parse fail", t)
                ""
            }
        }
)
