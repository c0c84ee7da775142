/*
 * A JSON entry pairing a path with a Long timeout; both fields are required.
 */
package com.galleza.common.apm.apmcore.model.reportnetwork

import androidx.annotation.Keep
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
@Keep
data class HtsAllowPath(
        val path: String,
        val timeout: Long
)
