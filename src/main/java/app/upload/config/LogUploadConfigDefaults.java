package app.upload.config;

import com.quavatro.ingkee.log.upload.manager.LogUploadConfig;

/**
 * 自定义默认设置
 */
public final class LogUploadConfigDefaults {
    /**
     * Both fallbacks ignore _this and return an empty string, never null.
     */
    @Deprecated
    public static String $default$getBizName(LogUploadConfig _this) {
        return "";
    }

    @Deprecated
    public static String $default$getUid(LogUploadConfig _this) {
        return "";
    }
}
