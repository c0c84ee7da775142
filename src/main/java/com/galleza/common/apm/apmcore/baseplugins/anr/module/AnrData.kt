/*
 * Holds the Java and native ANR stack texts for JSON serialization.
 */
package com.galleza.common.apm.apmcore.baseplugins.anr.module

import androidx.annotation.Keep
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
@Keep
data class AnrData(val javaAnrStack: String, val nativeAnrTrace: String)
