/*
 * Stack trace text of a detected lag, serialized under javaAnrStack.
 */
package com.galleza.common.apm.apmlag.model

import androidx.annotation.Keep
import com.squareup.moshi.JsonClass

@Keep
@JsonClass(generateAdapter = true)
data class LagData(val javaAnrStack: String)
