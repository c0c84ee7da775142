/*
 * A TimerTask that, on each run, looks for a cached oaid in the AtomManager preferences and, while
 * none is stored, asks the shuzilm Main SDK for one asynchronously. When the SDK listener returns
 * a non-empty id, the id is persisted under the "oaid" key, applied through an AtomManager.Updater
 * and announced to every non-null listener via onOaidAcquired. A later run then finds the cached
 * value and cancels the shared Timer. Timer.cancel discards every task scheduled on that Timer,
 * not only this one.
 */
package app.atom.id;

import android.content.Context;
import android.text.TextUtils;

import cn.shuzilm.core.Listener;
import cn.shuzilm.core.Main;

import com.quavatro.ingkee.atom.AtomManager;
import com.quavatro.ingkee.logger.IKLog;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

public class OaidTask extends TimerTask {
    public final AtomManager manager;
    public final Timer timer;
    public final Context context;

    public OaidTask(AtomManager manager, Context context, Timer timer) {
        this.manager = manager;
        this.context = context;
        this.timer = timer;
    }

    @Override
    public void run() {
        String oaid = manager.preferences.getString("oaid", "");
        if (TextUtils.isEmpty(oaid)) {
            Main.getOpenAnmsID(context, new Listener() {
                @Override
                public void handler(String id) {
                    if (!TextUtils.isEmpty(id)) {
                        IKLog.i("AtomManager", "got oaid from szlm sdk: " + id);
                        // Saving to preferences first means later runs see the id and cancel the
                        // timer even if the updater or a listener throws.
                        manager.preferences.edit().putString("oaid", id).apply();
                        AtomManager.Updater updater = new AtomManager.Updater();
                        updater.oaid = id;
                        updater.apply();
                        // CopyOnWriteArrayList iterates over a snapshot, so listeners added or
                        // removed during a callback do not disturb this loop.
                        CopyOnWriteArrayList<AtomManager.AtomCallback> listeners = manager.listeners;
                        if (listeners != null) {
                            for (AtomManager.AtomCallback callback : listeners) {
                                if (callback != null) {
                                    callback.onOaidAcquired(id);
                                }
                            }
                        }
                    }

                }
            });
        } else {
            // Reached once any writer has stored a non-empty value under the "oaid" key.
            timer.cancel();
        }
    }
}
