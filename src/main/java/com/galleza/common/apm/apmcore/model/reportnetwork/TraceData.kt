/*
 * Moshi model holding a trace target's host, port and proto, plus the maxTtl, verbose and waittime
 * settings.
 */
package com.galleza.common.apm.apmcore.model.reportnetwork

import androidx.annotation.Keep
import com.squareup.moshi.JsonClass

@Keep
@JsonClass(generateAdapter = true)
data class TraceData(val host: String, val maxTtl: Int, val port: Int, val proto:String, val verbose: Int, val waittime: Int)
