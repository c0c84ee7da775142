/*
 * Records whether the latest send reported by any registered SendStrategy succeeded. startMonitor
 * registers this object as the global callback on each non-null strategy, and stopMonitor
 * unregisters it. The compare-and-set on the working flag makes a repeated call to either method a
 * no-op. onSuccess and onFailure overwrite one shared flag, so hasRecentSuccess reflects whichever
 * strategy reported last, and retries leave it unchanged.
 */
package com.quavatro.ingkee.tracker.monitor;

import com.quavatro.ingkee.tracker.monitor.base.Monitor;
import com.quavatro.ingkee.tracker.send.base.SendCallback;
import com.quavatro.ingkee.tracker.send.base.SendStrategy;

import java.util.concurrent.atomic.AtomicBoolean;

public class SendMonitor implements SendCallback, Monitor {
    private final AtomicBoolean mWorkingFlag = new AtomicBoolean(false);
    /**
     * Starts false, so hasRecentSuccess reports false until the first success arrives.
     */
    private final AtomicBoolean mRecentSuccessFlag = new AtomicBoolean(false);
    private final SendStrategy[] mSendStrategies;

    public SendMonitor(SendStrategy[] sendStrategies) {
        mSendStrategies = sendStrategies;
    }

    public boolean hasRecentSuccess() {
        return mRecentSuccessFlag.get();
    }

    @Override
    public boolean isWorking() {
        return mWorkingFlag.get();
    }

    @Override
    public void startMonitor() {
        if (mWorkingFlag.compareAndSet(false, true)) {
            for (SendStrategy sendStrategy : mSendStrategies) {
                if (sendStrategy == null) {
                    continue;
                }
                sendStrategy.registerGlobalSendCallback(this);
            }
        }
    }

    @Override
    public void stopMonitor() {
        if (mWorkingFlag.compareAndSet(true, false)) {
            for (SendStrategy sendStrategy : mSendStrategies) {
                if (sendStrategy == null) {
                    continue;
                }
                sendStrategy.unregisterGlobalSendCallback(this);
            }
        }
    }

    @Override
    public void onFailure(String errorMsg) {
        mRecentSuccessFlag.set(false);
    }

    @Override
    public void onSuccess() {
        mRecentSuccessFlag.set(true);
    }

    @Override
    public void onRetry(String msg) {
        //do nothing
    }
}
