/*
 * Moshi-mapped wrapper around one required content string; @Keep stops shrinking from removing or
 * renaming it.
 */
package com.galleza.common.apm.apmcore.model.reportnetwork

import androidx.annotation.Keep
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
@Keep
data class TextContent(
    val content: String
)
