/*
 * Request body that carries behavior records as one JSON array under the key data.
 */
package com.galleza.common.apm.apmcore.model.reportnetwork

import androidx.annotation.Keep
import com.squareup.moshi.JsonClass

@Keep
@JsonClass(generateAdapter = true)
internal data class BehaviorReportRequest(
    val data: List<BehaviorReportData>
)
