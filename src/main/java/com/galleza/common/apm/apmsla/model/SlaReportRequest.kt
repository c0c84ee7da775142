/*
 * Wraps a list of SlaReportData records in one Moshi-serializable request body.
 */
package com.galleza.common.apm.apmsla.model

import androidx.annotation.Keep
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
@Keep
data class SlaReportRequest(
	val data: List<SlaReportData>
)
