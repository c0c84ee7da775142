package app.upload.config;

import com.quavatro.ingkee.log.upload.manager.LogUploadConfig;

/**
 * 自定义默认设置
 */
public final class LogUploadConfigDefaults {
    /**
     * Both fallbacks ignore config and return an empty string, never null.
     */
    @Deprecated
    public static String getBizName(LogUploadConfig config) {
        return "";
    }

    @Deprecated
    public static String getUid(LogUploadConfig config) {
        return "";
    }
}
