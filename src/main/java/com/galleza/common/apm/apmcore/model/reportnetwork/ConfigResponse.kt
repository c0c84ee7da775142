/*
 * Moshi-generated data for a configuration reply with four sections, each null when the JSON omits
 * it.
 */
package com.galleza.common.apm.apmcore.model.reportnetwork

import androidx.annotation.Keep
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
@Keep
data class ConfigResponse(
    val apm: ApmConfig?,
    val proxy: ProxyConfig?,
    val sla: SlaConfig?,
    val diagnosis: DiagnosisConfig?,
)
