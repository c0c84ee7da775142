/*
 * Holds the process start time in uptime milliseconds, null until recorded.
 */
package com.galleza.common.apm.apmcore.baseplugins.startup

import java.util.concurrent.atomic.AtomicReference

object StartupHook {
    // 进程启动时间
    val applicationStartUptime by lazy { AtomicReference<Long?>(null) }
}
