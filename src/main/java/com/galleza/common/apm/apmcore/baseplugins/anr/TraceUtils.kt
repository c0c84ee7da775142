package com.galleza.common.apm.apmcore.baseplugins.anr

import com.quavatro.ingkee.logger.IKLog
import java.io.File

object TraceUtils {
    /**
     * Logs each line of the file under tag and returns the whole text.
     */
    fun printFileByLine(tag: String, path: String): String =
        File(path).readLines().onEach { IKLog.d(tag, it) }.joinToString("\n")
}
