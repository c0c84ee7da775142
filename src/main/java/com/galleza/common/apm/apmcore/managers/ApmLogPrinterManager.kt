/*
 * Acts as one LogInitializer that forwards every printLog and init call to each registered
 * printer, in the order they were added; a printer added after init has already run is not
 * initialized by this object.
 */
package com.galleza.common.apm.apmcore.managers

import android.app.Application
import app.monitor.core.LogInitializer
import app.monitor.core.PrinterLogType
import java.util.concurrent.LinkedBlockingDeque

object ApmLogPrinterManager : LogInitializer {

    private val printers by lazy {
        LinkedBlockingDeque<LogInitializer>()
    }

    fun addPrinter(printer: LogInitializer) {
        printers.add(printer)
    }

    override fun printLog(type: PrinterLogType, log: String, logToFile: Boolean) {
        printers.forEach {
            it.printLog(type, log, logToFile)
        }
    }

    override fun init(application: Application) {
        printers.forEach {
            it.init(application)
        }
    }
}
