/*
 * Moshi model pairing TraceData parameters with timing fields, diagnosisId and tp; @Keep protects
 * it from shrinking.
 */
package com.galleza.common.apm.apmcore.model.reportnetwork

import androidx.annotation.Keep
import com.squareup.moshi.JsonClass

@Keep
@JsonClass(generateAdapter = true)
data class Trace(val data: TraceData, val delay: Long, val diagnosisId: String, val endTime: Long, val schedule: Long, val startTime: Long, val tp: String)
