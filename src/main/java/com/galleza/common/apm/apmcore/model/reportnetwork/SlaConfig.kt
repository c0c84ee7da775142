/*
 * Moshi-mapped settings that read path_cfg into a nullable PathConfig list and master_switch into
 * a nullable Int switch, so callers must check both for null.
 */
package com.galleza.common.apm.apmcore.model.reportnetwork

import androidx.annotation.Keep
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
@Keep
data class SlaConfig(
    @Json(name = "path_cfg") val pathConfig: List<PathConfig>?,
    @Json(name = "master_switch") val switch: Int?
)
