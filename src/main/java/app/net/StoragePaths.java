/*
 * Resolves the storage root once at class load from ServiceUtils.appContext, preferring the
 * mounted external files directory, and derives the log and phoneinfo paths by concatenation.
 * Static initializers run in textual order, so baseDir is set before the derived paths, and the
 * static block creates directories only after all three exist. appContext must already be set when
 * the class first loads. Only the root and log directories are created.
 */
package app.net;

import android.content.Context;
import android.os.Environment;

import app.web.ServiceUtils;

import java.io.File;

/**
 * 平台运行时存储路径仓库。
 *
 * <p>类加载时会创建存储根目录和日志目录。
 */
public final class StoragePaths {

    public static final StoragePaths INSTANCE = new StoragePaths();

    private StoragePaths() {
    }

    /**
     * 存储根目录: &lt;external_or_internal_files&gt;/org.sample.appdata/
     */
    public static final String baseDir = initBaseDir();

    /**
     * 日志根目录: &lt;baseDir&gt;/recorder_log/
     */
    public static final String recorderLogDir = baseDir + "recorder_log" + File.separator;

    /**
     * phoneinfo 根目录: &lt;baseDir&gt;/phoneinfo/
     */
    public static final String phoneInfoDir =  baseDir + "phoneinfo" + File.separator;

    static {
        File baseFile = new File(baseDir);
        if (!baseFile.exists()) {
            baseFile.mkdirs();
        }
        File logFile = new File(recorderLogDir);
        if (!logFile.exists()) {
            logFile.mkdirs();
        }
    }


    private static String initBaseDir() {
        String dir = "";
        Context context = ServiceUtils.appContext;

        String state = Environment.getExternalStorageState();
        File externalFilesDir;
        // 外部存储已挂载且可用时用外部 files 目录, 否则回退到内部存储
        if (Environment.MEDIA_MOUNTED.equals(state)
                && (externalFilesDir = context.getExternalFilesDir(null)) != null) {
            dir = externalFilesDir.getAbsolutePath();
        } else {
            dir = context.getFilesDir().getAbsolutePath();
        }
        
        // The trailing separator lets the derived paths append a name directly.
        dir = dir + File.separator + "org.sample.appdata" + File.separator;

        return dir;
    }

}
