/*
 * Moshi-mapped record of a type string with a Long period and an Int quantity, all required.
 */
package com.galleza.common.apm.apmcore.model.reportnetwork

import androidx.annotation.Keep
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
@Keep
data class SubType(
    val type: String,
    val period: Long,
    val quantity: Int
)
