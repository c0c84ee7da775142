/*
 * Carries an optional id name and text info, serialized through a Moshi adapter.
 */
package com.galleza.common.apm.apmcore.model.reportnetwork

import androidx.annotation.Keep
import com.squareup.moshi.JsonClass

@Keep
@JsonClass(generateAdapter = true)
data class BehaviorClickData(
    val idName: String?,
    val textInfo: String?,
) {
}
