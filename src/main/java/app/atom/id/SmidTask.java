/*
 * A TimerTask that keeps querying the shuzilm Main SDK for an smid until one is cached in the
 * AtomManager preferences, then cancels its Timer. It counts the runs that find the cache empty.
 * From the third such run on, it skips the query when the network is unavailable, when a system
 * HTTP or HTTPS proxy is set, or when a VPN is active. A reply accepted by manager.isNotAllZeros
 * is persisted, applied through an AtomManager.Updater and reported to each non-null listener via
 * onSmidAcquired. Any other reply is only logged.
 */
package app.atom.id;

import android.content.Context;
import android.text.TextUtils;

import cn.shuzilm.core.Listener;
import cn.shuzilm.core.Main;

import com.quavatro.ingkee.atom.AtomManager;
import com.quavatro.ingkee.logger.IKLog;

import app.atom.id.util.NetworkUtils;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

public class SmidTask extends TimerTask {
    public final AtomManager manager;
    public final String appKey;
    public final Timer timer;
    public final Context context;
    /**
     * Counts runs that found no cached smid and is never reset, so once it passes 2 the network
     * checks apply to every later run.
     */
    public int attempts = 0;

    public SmidTask(AtomManager manager, Context context, String appKey, Timer timer) {
        this.manager = manager;
        this.context = context;
        this.appKey = appKey;
        this.timer = timer;
    }

    @Override
    public void run() {
        // Clamps a negative count back to zero before incrementing, since the field is public and
        // writable from outside.
        attempts = Math.max(attempts, 0);
        String smid = manager.preferences.getString("smid", "");
        if (TextUtils.isEmpty(smid)) {
            attempts += 1;

            // 多次尝试后, 先检查网络环境再获取
            if (attempts > 2) {
                if (!NetworkUtils.isNetworkAvailable(context)) {
                    IKLog.w("AtomManager", "检测到没有连接网络, 本次暂不尝试获取smid");
                    // Returning skips only this run; the timer keeps firing and the count keeps
                    // growing, so a later run checks again.
                    return;
                }

                boolean hasHttpProxy = NetworkUtils.hasSystemProxy("http.proxyHost", "http.proxyPort");
                boolean hasHttpsProxy = NetworkUtils.hasSystemProxy("https.proxyHost", "https.proxyPort");
                if (hasHttpProxy || hasHttpsProxy) {
                    IKLog.w("AtomManager", "检测到有系统代理, 本次暂不尝试获取smid");
                    return;
                }

                if (NetworkUtils.isConnectingVpn(context)) {
                    IKLog.w("AtomManager", "检测到正在使用VPN, 本次暂不尝试获取smid");
                    return;
                }
            }
            IKLog.i("AtomManager", "try to query smid from szlm sdk ...");
            Main.getQueryID(context, appKey, "", 1, new Listener() {
                @Override
                public void handler(String id) {
                    // Acceptance here rests on isNotAllZeros rather than on the emptiness test
                    // used for the oaid.
                    if (manager.isNotAllZeros(id)) {
                        IKLog.i("AtomManager", "got smid from szlm sdk: " + id);
                        manager.preferences.edit().putString("smid", id).apply();

                        AtomManager.Updater updater = new AtomManager.Updater();
                        updater.smid = id;
                        updater.apply();
                        CopyOnWriteArrayList<AtomManager.AtomCallback> listeners = manager.listeners;
                        if (listeners != null) {
                            for (AtomManager.AtomCallback callback : listeners) {
                                if (callback != null) {
                                    callback.onSmidAcquired(id);
                                }
                            }
                        }
                    } else {
                        IKLog.i("AtomManager", "got smid from szlm sdk failed!! " + id);
                    }
                }
            });
        } else {
            timer.cancel();
        }
    }
}
