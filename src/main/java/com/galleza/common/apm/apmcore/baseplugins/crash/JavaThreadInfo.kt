/*
 * Moshi-serializable record of one Java thread: its id, its name and its formatted stack text.
 */
package com.galleza.common.apm.apmcore.baseplugins.crash

import androidx.annotation.Keep
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
@Keep
data class JavaThreadInfo(val index: Long,
                          val name: String,
                          val contents: String)
