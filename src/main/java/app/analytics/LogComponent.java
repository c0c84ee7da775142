/*
 * Configures IKLog when the app is created and starts log upload when the app is ready. Both steps
 * use the logPath taken from StoragePaths.recorderLogDir when the class loads.
 */
package app.analytics;

import android.app.Application;

import com.quavatro.ingkee.log.upload.manager.IKLogUploadManager;
import com.quavatro.ingkee.logger.IKLog;
import com.quavatro.ingkee.logger.config.IKLogConfig;

import app.monitor.core.BufferingLogListener;
import app.net.StoragePaths;

import kotlin.jvm.internal.Intrinsics;

public final class LogComponent extends ComponentLifecycle {
    public static final String logPath;

    static {
        StoragePaths storagePaths = StoragePaths.INSTANCE;
        logPath = StoragePaths.recorderLogDir;
    }

    @Override
    public void onAppCreate(Application application) {
        Intrinsics.checkNotNullParameter(application, "application");
        super.onAppCreate(application);
        IKLogConfig iKLogConfig = new IKLogConfig();
        iKLogConfig.bizName = "kisses";
        // The cache lives in the app's internal files directory, separate from logPath.
        iKLogConfig.cachePath = application.getFilesDir().toString() + "/recorder_log";
        iKLogConfig.logPath = logPath;
        iKLogConfig.showLog = false;
        iKLogConfig.namePreFix = "kisses";
        // 31457280 bytes is 30 MiB (30 × 1024 × 1024).
        iKLogConfig.maxLogSize = 31457280;
        iKLogConfig.logLevel = 1;
        IKLog.init(application, iKLogConfig, new BufferingLogListener(null));
    }

    @Override
    public void onAppReady(Application application) {
        Intrinsics.checkNotNullParameter(application, "application");
        super.onAppReady(application);
        IKLogUploadManager.getInstance().init(new LogUploadConfigImpl(application));
        // Registers the same directory that IKLog was given as logPath in onAppCreate.
        IKLogUploadManager.getInstance().addPath(logPath);
    }
}
