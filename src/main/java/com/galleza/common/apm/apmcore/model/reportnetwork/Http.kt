/*
 * Moshi-mapped record that wraps an HttpData with a diagnosisId, a tp string and Long timing
 * fields; every field is non-null, so the generated adapter rejects JSON that lacks or nulls one.
 */
package com.galleza.common.apm.apmcore.model.reportnetwork

import androidx.annotation.Keep
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
@Keep
data class Http(
    val data: HttpData,
    val delay: Long,
    val diagnosisId: String,
    val endTime: Long,
    val schedule: Long,
    val startTime: Long,
    val tp: String
)
