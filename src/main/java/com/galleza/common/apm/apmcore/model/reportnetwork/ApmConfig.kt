/*
 * Maps a JSON config object to Kotlin through a Moshi-generated adapter; behaviorScenes is
 * nullable, so a missing list decodes as null.
 */
package com.galleza.common.apm.apmcore.model.reportnetwork

import androidx.annotation.Keep
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@Keep
@JsonClass(generateAdapter = true)
data class ApmConfig(
    @Json(name = "is_open_switch") val isOpen: Int,
    @Json(name = "allowed_report_types") val allowedReportTypes: List<SubType>,
    @Json(name = "user_info_list") val behaviorScenes: List<BehaviorScene>?
)
