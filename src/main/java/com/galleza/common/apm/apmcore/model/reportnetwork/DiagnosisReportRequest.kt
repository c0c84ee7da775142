/*
 * Holds a diagnosis report for Moshi. Callers give diagnosisId, tp, act and data, and defaults
 * fill in the app and device fields. Without IKApm.initData, the app fields become empty strings
 * and userId becomes 0.
 */
package com.galleza.common.apm.apmcore.model.reportnetwork

import android.os.Build
import androidx.annotation.Keep
import com.galleza.common.apm.apmcore.IKApm
import com.galleza.common.apm.apmcore.utils.formatDateTime
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
@Keep
data class DiagnosisReportRequest @JvmOverloads constructor(
    val diagnosisId: String,
    val tp: String,
    val act: String,
    val data: String,
    val mod: String = "1",
    val appName: String = IKApm.initData?.appName ?: "",
    val appVersion: String = IKApm.initData?.appVersion ?: "",
    val system: String = Build.VERSION.SDK_INT.toString(),
    val platform: Int = 2,
    val machine: String = Build.BRAND + " " + Build.MODEL,
    val time: String = formatDateTime(System.currentTimeMillis()),
    val userId: Long = IKApm.initData?.dataAccessor?.getUserId() ?: 0,
    val sdkVersion: String = "3.0.2-Beta06",
)
