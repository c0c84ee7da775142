/*
 * A request body holding a text payload; its message type is written under the key "msgtype" and
 * defaults to "text".
 */
package com.galleza.common.apm.apmcore.model.reportnetwork

import androidx.annotation.Keep
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
@Keep
data class DingdingRequest(
        @Json(name = "msgtype")
        val msgType: String = "text",
        val text: TextContent
)
