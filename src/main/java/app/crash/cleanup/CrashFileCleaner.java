/*
 * Clears the crash plugin's native crash log directory each time it runs, keeping the directory
 * itself and any subdirectories. The path is read fresh from the plugin's nativeCrashLogsDir value
 * on every run.
 */
package app.crash.cleanup;

import com.galleza.common.apm.apmcore.baseplugins.crash.CrashPlugin;

import kotlin.jvm.internal.Intrinsics;

import java.io.File;

public final class CrashFileCleaner implements Runnable {
    public final CrashPlugin plugin;

    @Override // java.lang.Runnable
    public final void run() {
        CrashPlugin crashPlugin = this.plugin;
        Intrinsics.checkNotNullParameter(crashPlugin, "this$0");
        // Deletes every plain file inside the crash log directory.
        File file = new File((String) crashPlugin.nativeCrashLogsDir.getValue());
        // A missing path, or a path that is a plain file, leaves nothing to do.
        if (file.exists() && file.isDirectory()) {
            File[] listFiles = file.listFiles();
            // listFiles returns null on an I/O error, so the loop then runs zero times.
            if (listFiles == null) {
                listFiles = new File[0];
            }
            int length = listFiles.length;
            int index = 0;
            while (index < length) {
                File child = listFiles[index];
                index++;
                if (child.exists() && child.isFile()) {
                    child.delete();
                }
            }
        }
    }

    public CrashFileCleaner(CrashPlugin crashPlugin) {
        this.plugin = crashPlugin;
    }
}
