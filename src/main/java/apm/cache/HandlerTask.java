/*
 * Schedules a Runnable by posting message 0 to a lazily built Handler. onStart posts the message
 * after timeoutMs, or at once when timeoutMs is not positive. onStop removes any queued message 0.
 * The state flag is exposed to callers through Schedulable.
 */
package apm.cache;

import android.os.Handler;

import com.galleza.common.apm.apmcore.base.ScheduleHandlerTask$handler$2;

import app.common.util.LazyUtils;
import kotlin.Lazy;

import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;

/**
 * 使用 [Handler] 实现的定时任务辅助类。
 */
public final class HandlerTask implements Schedulable {
    public final boolean repeating;
    public final long delayMs;
    public final long timeoutMs; // 启动后首次发送消息前的延迟
    public final Runnable task;
    public final AtomicBoolean state = new AtomicBoolean(false); // 状态

    // defaultMask 中置位的参数使用默认值
    public HandlerTask(boolean loop, long interval, long timeout, @NotNull Runnable task, int defaultMask) {
        // Bit 1 forces repeating on, bit 2 sets delayMs to 60000 and bit 4 sets timeoutMs to
        // 60000; the task is never defaulted. Example: mask 6 keeps loop but uses a one-minute
        // interval and start delay.
        this.repeating = (defaultMask & 1) != 0 ? true : loop;
        this.delayMs = (defaultMask & 2) != 0 ? 60000L : interval;
        this.timeoutMs = (defaultMask & 4) != 0 ? 60000L : timeout;
        this.task = task;
    }

    /**
     * Built on the first getHandler call, with a reference to this instance.
     */
    public final Lazy handlerLazy = LazyUtils.lazy(new ScheduleHandlerTask$handler$2(this));

    public final Handler getHandler() {
        return (Handler) this.handlerLazy.getValue();
    }

    @Override
    public void onStart() {
        Handler handler = getHandler();
        if (this.timeoutMs > 0) {
            handler.sendEmptyMessageDelayed(0, this.timeoutMs);
        } else {
            handler.sendEmptyMessage(0);
        }
    }

    @Override
    public void onStop() {
        // Removes only queued message 0; a run already in progress is not interrupted.
        getHandler().removeMessages(0);
    }

    @Override
    public AtomicBoolean getState() {
        return this.state;
    }
}
