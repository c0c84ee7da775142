/*
 * Pairs a Long user time with a CPU architecture string for Moshi serialization.
 */
package com.galleza.common.apm.apmcore.model.env

import androidx.annotation.Keep

import com.squareup.moshi.JsonClass

@Keep
@JsonClass(generateAdapter = true)
data class EnvCommonInfo(
    val userTime: Long,
    val cpuArch: String
)
