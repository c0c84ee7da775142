/*
 * Contract for setting up logging with an Application and printing messages tagged with a log
 * type.
 */
package app.monitor.core;

import android.app.Application;

public interface LogInitializer {
    void printLog(PrinterLogType logType, String message, boolean flag);

    void init(Application application);
}
