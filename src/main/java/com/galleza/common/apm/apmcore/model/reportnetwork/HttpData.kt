/*
 * Request details nested in Http: the method, the url, the body and a string-to-string header map,
 * all required.
 */
package com.galleza.common.apm.apmcore.model.reportnetwork

import androidx.annotation.Keep
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
@Keep
data class HttpData(
    val body: String,
    val headers: Map<String, String>,
    val method: String,
    val url: String
)
