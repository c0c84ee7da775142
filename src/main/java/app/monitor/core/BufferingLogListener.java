/*
 * Wraps another log listener and copies info, warning and error messages into the shared 200-slot
 * LogBuffer before forwarding each call. afterLog stamps the message with the current time and a
 * level prefix and writes it at writeIndex. beforeLog only forwards.
 */
package app.monitor.core;

import com.galleza.common.apm.apmcore.utils.TimeUtilsKt;
import com.quavatro.ingkee.logger.IKLog;

import kotlin.jvm.internal.Intrinsics;

public final class BufferingLogListener implements IKLog.LogListener {
    public final IKLog.LogListener delegate;

    @Override // com.quavatro.ingkee.logger.IKLog.LogListener
    public void afterLog(int level, String message, Object... args) {
        Intrinsics.checkNotNullParameter(args, "args");
        // Levels 2, 3 and 4 get the prefixes I:, W: and E:. Other levels, and null or empty
        // messages, are not buffered but are still forwarded.
        if (level == 2 || level == 3 || level == 4) {
            LogBuffer logBuffer = LogBuffer.INSTANCE;
            if (!(message == null || message.length() == 0)) {
                String prefix = level != 2 ? level != 3 ? level != 4 ? "" : "E:" : "W:" : "I:";
                String formatDateTimeMs = TimeUtilsKt.formatDateTimeMs(System.currentTimeMillis());
                String[] lines = LogBuffer.buffer;
                // The lock keeps the index read, the write and the wrap reset together. After slot
                // 199 is written the index resets to 0, so the 201st line overwrites the first.
                synchronized (lines) {
                    int andIncrement = LogBuffer.writeIndex.getAndIncrement();
                    lines[andIncrement] = formatDateTimeMs + ' ' + prefix + ' ' + message;
                    if (andIncrement + 1 >= 200) {
                        LogBuffer.writeIndex.set(0);
                    }
                }
            }
        }
        IKLog.LogListener logListener = this.delegate;
        if (logListener != null) {
            logListener.afterLog(level, message, args);
        }
    }

    public BufferingLogListener(IKLog.LogListener listener) {
        this.delegate = listener;
    }

    @Override // com.quavatro.ingkee.logger.IKLog.LogListener
    public void beforeLog(int level, String message, Object... args) {
        Intrinsics.checkNotNullParameter(args, "args");
        IKLog.LogListener logListener = this.delegate;
        if (logListener != null) {
            logListener.beforeLog(level, message, args);
        }
    }
}
