/*
 * Holds a page list, memory, disk and fd strings, and a root flag, serialized with Moshi.
 */
package com.galleza.common.apm.apmcore.model.env

import androidx.annotation.Keep

import com.squareup.moshi.JsonClass

@Keep
@JsonClass(generateAdapter = true)
data class EnvTraceInfo(
    val page: List<String>,
    val memory: String,
    val disk: String,
    val root: Boolean,
    val fd: String
)
