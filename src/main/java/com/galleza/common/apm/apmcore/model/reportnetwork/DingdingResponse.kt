/*
 * A JSON reply carrying an error code and message under the keys "errcode" and "errmsg"; both are
 * required.
 */
package com.galleza.common.apm.apmcore.model.reportnetwork

import androidx.annotation.Keep
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
@Keep
data class DingdingResponse(
        @Json(name = "errcode")
        val errCode: Int,
        @Json(name = "errmsg")
        val errMsg: String
)
