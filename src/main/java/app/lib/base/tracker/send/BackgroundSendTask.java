package app.lib.base.tracker.send;

import com.quavatro.ingkee.tracker.send.OptimizedUnrealSendStrategy;

/** Sends every priority's stored events when the app goes to the background. */
public final class BackgroundSendTask implements Runnable {
    private final OptimizedUnrealSendStrategy strategy;

    public BackgroundSendTask(OptimizedUnrealSendStrategy strategy) {
        this.strategy = strategy;
    }

    @Override
    public void run() {
        strategy.sendUnrealTrackData();
    }
}
