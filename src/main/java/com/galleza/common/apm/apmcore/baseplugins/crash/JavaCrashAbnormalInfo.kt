/*
 * Crash report body holding the crashing thread's info, a thread list, and ROM, which defaults to
 * getDeviceType() when omitted.
 */
package com.galleza.common.apm.apmcore.baseplugins.crash

import androidx.annotation.Keep
import app.apm.util.getDeviceType
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
@Keep
data class JavaCrashAbnormalInfo(
    val ROM: String = getDeviceType(),
    val javaCrashInfo: JavaThreadInfo,
    val threads: List<JavaThreadInfo>
)
