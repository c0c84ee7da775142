/*
 * Carries the method stack text for an ANR or lag, with an optional cost stack and an optional
 * system trace.
 */
package com.galleza.common.apm.apmcore.baseplugins.crash

import androidx.annotation.Keep
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
@Keep
data class AnrOrLag(
    val methodStack: String,
    val methodTimeCostStack: String?,
    val systemDumpAnrTrace: String? = null
)
