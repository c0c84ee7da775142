/*
 * Moshi-mapped proxy settings; @Json maps switch_threshold to errorLimit and allow_path_v2 to
 * allowPath, and both are nullable, while switch and ev are required.
 */
package com.galleza.common.apm.apmcore.model.reportnetwork

import androidx.annotation.Keep
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
@Keep
data class ProxyConfig(
    val switch: Int,
    val ev: String,
    @Json(name = "switch_threshold") val errorLimit: Int?,
    @Json(name = "allow_path_v2") val allowPath: List<HtsAllowPath>?
)
