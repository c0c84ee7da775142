/*
 * Counterpart of Http for ping results, with the same identifier and timing fields but a PingData
 * in place of HttpData.
 */
package com.galleza.common.apm.apmcore.model.reportnetwork

import androidx.annotation.Keep
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
@Keep
data class Ping(
    val data: PingData,
    val delay: Long,
    val diagnosisId: String,
    val endTime: Long,
    val schedule: Long,
    val startTime: Long,
    val tp: String
)
