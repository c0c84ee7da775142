/*
 * Moshi model for an upload reply that maps the JSON keys dm_error and error_msg onto camelCase
 * properties beside url.
 */
package com.galleza.common.apm.apmcore.model.uploadnetwork

import androidx.annotation.Keep
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@Keep
@JsonClass(generateAdapter = true)
data class UploadFileResponse(@Json(name = "dm_error") val dmError: Int,
                           @Json(name = "error_msg") val errorMsg: String,
                           val url: String)
