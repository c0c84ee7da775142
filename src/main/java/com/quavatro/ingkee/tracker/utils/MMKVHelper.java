/*
 * Sets up MMKV once per process, using MMKV's root directory being unset as the sign that no setup
 * has run. Native libraries are loaded through ReLinker, and setup falls back to MMKV's default
 * initialize if that path throws. MMKV's logs are then sent to IKLog by level. CRC and file-length
 * errors in MMKV files are handled by discarding the data rather than trying to recover it. This
 * must run before any MMKV instance is opened, for example by the tracker storage.
 */
package com.quavatro.ingkee.tracker.utils;

import android.content.Context;

import com.quavatro.ingkee.logger.IKLog;
import com.getkeepsafe.relinker.ReLinker;
import com.tencent.mmkv.MMKV;
import com.tencent.mmkv.MMKVHandler;
import com.tencent.mmkv.MMKVLogLevel;
import com.tencent.mmkv.MMKVRecoverStrategic;

public class MMKVHelper {
    /**
     * Static synchronized, so concurrent callers cannot both run the setup. Returns true only for
     * the call that ran it while MMKV's root dir was null. Returns false when it is already set or an
     * exception escapes.
     */
    public synchronized static boolean initMMKVIfNeed(Context context) {
        try {
            if (MMKV.getRootDir() == null) {
                try {
                    MMKV.LibLoader libLoader = new MMKV.LibLoader() {
                        @Override
                        public void loadLibrary(String s) {
                            // ReLinker loads each native library MMKV asks for, in place of MMKV's
                            // default loader.
                            ReLinker.loadLibrary(context, s);
                        }
                    };
                    // Root directory is <filesDir>/mmkv with Info-level logging.
                    MMKV.initialize(context, context.getFilesDir().getAbsolutePath() + "/mmkv", libLoader, MMKVLogLevel.LevelInfo);
                } catch (Throwable e) {
                    IKLog.i(String.format("使用ReLinker方式初始化MMKV失败, 将使用兼容方式进行初始化, e = %s", e));
                    try {
                        // The fallback uses MMKV's default root directory and loader; its failure
                        // is only logged.
                        MMKV.initialize(context);
                    } catch (Throwable e2) {
                        IKLog.e(String.format("MMKV初始化失败, e=%s", e2));
                    }
                }
                // The handler is registered even when both initialize attempts threw, and the
                // method still returns true in that case because those errors are caught inside.
                MMKV.registerHandler(new MMKVHandler() {
                    @Override
                    public void mmkvLog(MMKVLogLevel logLevel, String file, int line, String function, String message) {
                        // A null level is dropped, and levels other than the four handled in the
                        // switch are not logged either.
                        if (logLevel == null) {
                            return;
                        }
                        String format = String.format("MMKV LOG: " + " file=%s, line=%s, func=%s, msg=%s", file, line, function, message);
                        switch (logLevel) {
                            case LevelDebug:
                                IKLog.d(format);
                                break;
                            case LevelInfo:
                                IKLog.i(format);
                                break;
                            case LevelWarning:
                                IKLog.w(format);
                                break;
                            case LevelError:
                                IKLog.e(format);
                                break;
                        }
                    }

                    @Override
                    public boolean wantLogRedirecting() {
                        // Returning true makes MMKV send its log output to mmkvLog above.
                        return true;
                    }

                    @Override
                    public MMKVRecoverStrategic onMMKVCRCCheckFail(String s) {
                        // A file that fails its CRC check has its data discarded rather than
                        // recovered; the file-length handler below does the same.
                        return MMKVRecoverStrategic.OnErrorDiscard;
                    }

                    @Override
                    public MMKVRecoverStrategic onMMKVFileLengthError(String s) {
                        return MMKVRecoverStrategic.OnErrorDiscard;
                    }
                });
                return true;
            }
        } catch (Throwable e) {
            TrackerLogger.e("mmkv init failed: " + e);
        }
        return false;
    }
}
