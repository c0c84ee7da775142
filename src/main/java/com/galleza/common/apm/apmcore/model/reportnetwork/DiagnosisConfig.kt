/*
 * Groups the ping, http and trace task lists, each null when absent from the JSON.
 */
package com.galleza.common.apm.apmcore.model.reportnetwork

import androidx.annotation.Keep
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
@Keep
data class DiagnosisConfig(
    val ping: List<Ping>?,
    val http: List<Http>?,
    val trace: List<Trace>?,
)
