package com.quavatro.ingkee.logger.config;

/** What IKLog.init is given: where and how much the logger writes. */
public class IKLogConfig {
    public String bizName;
    public String cachePath;
    /** The directory of the log files, which the log upload collects. */
    public String logPath;
    /** Whether lines also go to logcat. */
    public boolean showLog;
    /** The start of each log file's name. */
    public String namePreFix;
    /** The most bytes that the files in logPath hold together. */
    public int maxLogSize;
    /** The lowest level logged: 0 verbose, 1 debug, 2 info, 3 warn, 4 error. */
    public int logLevel;
}
