/*
 * Names one behavior scene; Moshi reads and writes sceneName under the JSON key event.
 */
package com.galleza.common.apm.apmcore.model.reportnetwork

import androidx.annotation.Keep
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@Keep
@JsonClass(generateAdapter = true)
data class BehaviorScene(
    @Json(name = "event") val sceneName: String
)
