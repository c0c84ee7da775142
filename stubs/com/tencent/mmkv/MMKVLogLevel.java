/* Stand-in for MMKV's log levels (com.tencent:mmkv); see MMKV.java. */
package com.tencent.mmkv;

public enum MMKVLogLevel {
    LevelDebug, LevelInfo, LevelWarning, LevelError, LevelNone
}
