/*
 * Config request body for Moshi: appName and sdkVersion use snake_case JSON keys, session may be
 * null, and key is a list of strings.
 */
package com.galleza.common.apm.apmcore.model.reportnetwork

import androidx.annotation.Keep
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@Keep
@JsonClass(generateAdapter = true)
internal data class ConfigRequest(
    @Json(name = "app_name") val appName: String,
    @Json(name = "sdk_version") val sdkVersion: String,
    val session: String?,
    val key: List<String>
)
