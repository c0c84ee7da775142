/*
 * Ping target nested in Ping: a host string and an Int times count, both of which are required.
 */
package com.galleza.common.apm.apmcore.model.reportnetwork

import androidx.annotation.Keep
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
@Keep
data class PingData(
    val host: String,
    val times: Int
)
