/*
 * Moshi-serializable native crash report: the crashing thread, the other threads, and a ROM value
 * that defaults to getDeviceType() when omitted.
 */
package com.galleza.common.apm.apmcore.baseplugins.crash

import androidx.annotation.Keep
import app.apm.util.getDeviceType
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
@Keep
data class NativeCrashAbnormalInfo(val ROM: String = getDeviceType(),
                                   val nativeCrashInfo: NativeThreadInfo,
                                   val threads: List<NativeThreadInfo>)
