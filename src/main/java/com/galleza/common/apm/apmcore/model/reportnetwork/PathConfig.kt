/*
 * One entry of SlaConfig's path_cfg list; path is nullable, so a JSON null is accepted.
 */
package com.galleza.common.apm.apmcore.model.reportnetwork

import androidx.annotation.Keep
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
@Keep
data class PathConfig(
    val path: String?
)
