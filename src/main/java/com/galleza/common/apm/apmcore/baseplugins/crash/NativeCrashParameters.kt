/*
 * Holds the settings for native crash capture: app identity, the directory for crash logs, and the
 * switches and line counts that decide what a native crash dump includes.
 */
package com.galleza.common.apm.apmcore.baseplugins.crash

import androidx.annotation.Keep
import app.apm.util.getAppVersionName
import com.galleza.common.apm.apmcore.IKApm

/**
 * Only logDir has no default. The defaults read IKApm.application each time an instance is built,
 * so appId becomes "unknown" and appVersion becomes an empty string when it is null.
 */
@Keep
data class NativeCrashParameters(
    val appId: String = IKApm.application?.packageName?.let { it } ?: "unknown",

    val appVersion: String = IKApm.application?.let { getAppVersionName(it) } ?: "",

    val logDir: String,

    val enableNativeCrashHandler: Boolean = true,

    val nativeRethrow: Boolean = true,

    val nativeLogcatSystemLines: Int = 50,
    val nativeLogcatEventsLines: Int = 50,
    val nativeLogcatMainLines: Int = 200,
    val nativeDumpElfHash: Boolean = true,
    val nativeDumpMap: Boolean = true,
    val nativeDumpFds: Boolean = true,
    val nativeDumpNetworkInfo: Boolean = true,
    val nativeDumpAllThreads: Boolean = true,
    val nativeDumpAllThreadsCountMax: Int = 1,
    val nativeDumpAllThreadsWhiteList: Array<String> = emptyArray()
)
