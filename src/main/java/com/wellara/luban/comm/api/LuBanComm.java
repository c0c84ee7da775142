/*
 * Public entry point for the connection and push features, forwarding most calls to one
 * LuBanCommManager and to the push center and push service singletons. init must run first: it
 * stores the Application, which other methods treat as the initialized flag, builds the manager's
 * client, starts the push service and wires a push config that reads live values from the atom and
 * config managers. Before init, send, start, syncHistoryMsg, unsubscribe and refreshConfigUrl log
 * and return, while subscribe and stop rely on the manager's own null-client handling. Null
 * ConnCallbacks are replaced with ConnCallback.empty before being passed on.
 */
package com.wellara.luban.comm.api;

import android.app.Application;
import android.app.NotificationManager;
import android.text.TextUtils;
import android.util.Log;

import com.wellara.luban.comm.conn.core.InkeConnException;
import com.wellara.luban.comm.protocol.VendorPushPlugin;
import com.wellara.luban.radar.LuBanRadar;
import com.quavatro.ingkee.atom.AtomManager;
import com.quavatro.ingkee.logger.IKLog;

import androidx.core.util.Consumer;

import app.comm.core.sdk.conn.message.client.SendRequest;
import app.comm.core.sdk.conn.state.env.AppContextHolder;
import app.comm.core.sdk.conn.state.msg.MessageListener;
import app.comm.core.sdk.conn.state.user.UidInfo;
import app.comm.core.sdk.notification.PushCenter;
import app.comm.core.sdk.notification.PushListener;
import app.comm.core.sdk.notification.VendorPluginRegistry;
import app.comm.core.sdk.service.push.PushServiceManager;
import app.shared.base.atom.AtomCallbackHelper;
import app.shared.base.config.ConfigManager;

import java.util.List;
import java.util.Map;

/**
 * 长连接对外接口类
 */
public class LuBanComm {
    private static final String TAG = "LuBanComm";

    /**
     * Keys looked up through ConfigManager whenever the push center asks for its register and
     * device register URLs.
     */
    private static final String PUSH_REGISTER_URL_KEY = "PUSH_REGISTER_URL";
    private static final String PUSH_REGISTER_DEVICE_URL_KEY = "PUSH_DEVICE_REGISTER_URL";

    /**
     * Shared instance returned by getInstance; the constructor is public, so any other instance
     * gets its own manager and its own initialized flag.
     */
    private static final LuBanComm INSTANCE = new LuBanComm();

    public static LuBanComm getInstance() {
        return INSTANCE;
    }

    private final LuBanCommManager mConnPushManager;

    /**
     * Null until init; serves as the initialized flag checked by most public methods.
     */
    private Application mApplication;

    public LuBanComm() {
        mConnPushManager = new LuBanCommManager();
    }

    public void addConnStateListener(IConnStateListener listener) {
        mConnPushManager.addConnStateListener(listener);
    }


    /**
     * The action and home strings become the filter keys on the manager's filter observer, which
     * exists from construction, so listeners can be added before init.
     */
    public void addFilterMsgListener(String action, String home, MessageListener listener) {
        mConnPushManager.addFilterMsgObserver(action, home, listener);
    }

    /**
     * 添加消息监听
     */
    public void addMsgListener(MessageListener listener) {
        mConnPushManager.addMsgObserver(listener);
    }

    /**
     * 清除通信相关缓存
     */
    public void clearCache() {
        mConnPushManager.clearConnCache();
    }

    /**
     * 获取推送监听者
     */
    public List<PushListener> getPushListeners() {
        return PushCenter.getInstance().getPushListeners();
    }

    /**
     * 初始化
     */
    public void init(Application application, LuBanCommConfig commConfig) {
        // A second call logs a warning and returns, leaving the first setup in place.
        if (mApplication != null) {
            IKLog.w(TAG,
                new InkeConnException("Connection has been initialized"));
            return;
        }
        AppContextHolder.init(application);
        // Set before the rest of setup, so from this point any further init call returns early.
        this.mApplication = application;

        // Builds the connection client; only then is the manager handed to the push service and
        // push center below.
        mConnPushManager.init(application);
        PushServiceManager.getInstance().start(application, mConnPushManager, null);
        PushCenter.getInstance().init(application, mConnPushManager, new PushCenter.PushConfig() {
            // Each getter reads the atom model at call time, so the push center sees current
            // values rather than ones captured during init.
            @Override public Map<String, String> getAtomMap() {
                return AtomManager.getInstance().getAtomModel().getAtomMap();
            }

            @Override public String getAppId() {
                return AtomManager.getInstance().getAtomModel().getAppId();
            }

            @Override public String getSmid() {
                return AtomManager.getInstance().getAtomModel().getSmid();
            }

            @Override public void getSmidAsync(final Consumer<String> smidListener) {
                // When the smid is already known, smidListener is called at once on the calling
                // thread.
                String smidDirectly = getSmid();
                Log.i("PushConfig", "getSmidDirectly, smid: " + smidDirectly);
                if(!TextUtils.isEmpty(smidDirectly)) {
                    smidListener.accept(smidDirectly);
                } else {
                    // smid 还未获取到时，等待回调后再返回
                    AtomManager.getInstance().addListener(new AtomManager.AtomListener() {
                        @Override public void onSmidAcquired(String smid) {
                            Log.i("PushConfig", "getSmidAsync, smid: " + smid);
                            smidListener.accept(smid);
                            AtomManager.getInstance().removeListener(this);
                        }

                        @Override public void onOaidAcquired(String oaid) {
                        }

                        @Override public void onUidUpdated(String uid) {
                            AtomCallbackHelper.onUidUpdated(this, uid);
                        }
                    });
                }
            }

            @Override public String getDeviceRegisterUrl() {
                // Looked up from ConfigManager on every call rather than cached here.
                return ConfigManager.getInstance().getString(PUSH_REGISTER_DEVICE_URL_KEY);
            }

            @Override public String getRegisterUrl() {
                return ConfigManager.getInstance().getString(PUSH_REGISTER_URL_KEY);
            }

            @Override public List<VendorPushPlugin> getVendorPushPlugins() {
                return VendorPluginRegistry.getInstance().getPlugins();
            }

            @Override public boolean isOpenInkePush() {
                // Answered from the LuBanCommConfig passed to init, which this anonymous config
                // keeps for its lifetime.
                return commConfig.isOpenInkePush();
            }

            @Override public void createNotificationChannel(
                NotificationManager manager) {
                commConfig.createNotificationChannel(manager);
            }
        });
        PushCenter.getInstance().start();

        // 初始化监测工具
        LuBanRadar.getInstance().initialize(application);
    }

    /**
     * @return 长连接建立状态
     */
    public boolean isAvailable() {
        // False until the client reports a successful login, and always false before init.
        return mConnPushManager.isLogin();
    }

    public void refreshAtomInfo() {
        mConnPushManager.refreshAtomInfo();
    }

    public void refreshConfigUrl() {
        refreshConfigUrl(null);
    }

    /**
     * 注册推送监听
     */
    public void registerPushListener(PushListener listener) {
        PushCenter.getInstance().registerPushListener(listener);
    }

    public void removeConnStateListener(IConnStateListener listener) {
        mConnPushManager.removeConnStateListener(listener);
    }

    /**
     * 移除过滤消息检测
     */
    public void removeFilterMsgListener(MessageListener listener) {
        mConnPushManager.removeFilterMsgObserver(listener);
    }

    /**
     * 移除监听
     */
    public void removeMsgListener(MessageListener listener) {
        mConnPushManager.removeMsgObserver(listener);
    }

    public void send(SendRequest request) {
        // Before init, the request's callback gets code 1005 with an initialize-first message; a
        // null request is simply dropped.
        if (mApplication == null) {
            IKLog.e(TAG, "send:" + new InkeConnException("请先初始化鲁班通信SDK"));
            if (request != null) {
                request.callback.onResponse(1005, "请先初始化鲁班通信SDK", null);
            }
            return;
        }
        mConnPushManager.send(request);
    }

    /**
     * 设置是否为debug模式
     */
    public void setDebug(boolean isDebug) {
        // Both the push center and the manager get the flag; within LuBanCommManager it only gates
        // the not-initialized info logs in start and stop.
        PushCenter.getInstance().setDebug(isDebug);
        mConnPushManager.setDebug(isDebug);
    }

    /**
     * 开启长连接
     */
    public void start(long uid, ConnCallback callback) {
        // Before init this only logs; the callback is never invoked.
        if (mApplication == null) {
            IKLog.w(TAG, "start:" + new InkeConnException("请先初始化"));
            return;
        }

        if (callback == null) {
            callback = ConnCallback.empty;
        }
        IKLog.i(TAG, "start: uid = " + uid, new Object[0]);
        // The push service is started again here, as init also does, before the connection starts
        // for this uid.
        PushServiceManager.getInstance().start(mApplication, mConnPushManager, null);
        // The connection result reaches the callback through the manager; the push binding and
        // auth report below run right after this call, not from inside that callback.
        mConnPushManager.start(UidInfo.fromUid(uid), callback);

        // 同步用户id到推送服务
        PushCenter.getInstance().bindUid(uid);

        // 上报授权状态
        LuBanRadar.getInstance().updateAuthStatus(true);
    }

    /**
     * 停止连接
     */
    public void stop(boolean unRegister, ConnCallback callback) {
        // There is no init check: the radar report and push service stop run even before init, and
        // the manager's logout and shutdown do nothing without a client.
        if (callback == null) {
            callback = ConnCallback.empty;
        }

        // 上报清除授权状态
        LuBanRadar.getInstance().updateAuthStatus(false);

        // 停止推送服务
        PushServiceManager.getInstance().stop();

        // The uid is read from the client before logout and shutdown; with no client or no uid,
        // the unbind is skipped.
        if (unRegister && mConnPushManager.getUid() != null) {
            // 解绑推送用户
            long uid = mConnPushManager.getUid().uid;
            PushCenter.getInstance().unbindUid(uid);
        }

        // 断开连接
        mConnPushManager.logout();
        mConnPushManager.shutdown();

        // Success is reported unconditionally; nothing above reports a failure to the callback.
        callback.onResponse(ConnCallback.CODE_SUCCESS, "成功", null);
    }

    /**
     * 定阅连接ID
     */
    public void subscribe(String topic, ConnCallback callback) {
        // Unlike the other topic methods, there is no init check here; before init, the manager
        // answers with code 1004.
        if (callback == null) {
            callback = ConnCallback.empty;
        }

        // The manager's boolean result is discarded.
        mConnPushManager.subscribe(topic, callback);
    }

    /**
     * 定阅连接ID 的历史消息
     */
    public void syncHistoryMsg(String topic, ConnCallback callback) {
        // Without init the call is dropped after a warning, and the callback is not called.
        if (mApplication == null) {
            IKLog.w(TAG, "syncHistoryMsg:" + new InkeConnException("请先初始化"));
            return;
        }

        if (callback == null) {
            callback = ConnCallback.empty;
        }

        mConnPushManager.syncHistoryMsg(topic, callback);
    }

    /**
     * 移除注册的推送监听
     */
    public void unRegisterPushListener(PushListener listener) {
        PushCenter.getInstance().unregisterPushListener(listener);
    }

    /**
     * 移除定阅连接ID
     */
    public void unsubscribe(String topic, ConnCallback callback) {
        // Same as syncHistoryMsg: before init, only a warning is logged and the callback never
        // fires.
        if (mApplication == null) {
            IKLog.w(TAG, "unsubscribe:" + new InkeConnException("请先初始化"));
            return;
        }

        if (callback == null) {
            callback = ConnCallback.empty;
        }

        mConnPushManager.unSubscribe(topic, callback);
    }

    @Deprecated
    public void refreshConfigUrl(String configUrl) {
        if (mApplication == null) {
            IKLog.w(TAG,
                "refreshConfigUrl:" + new InkeConnException("请先初始化"));
            return;
        }

        // Requires init; asks the push service to refresh its config, passing null.
        PushServiceManager.getInstance().refreshConfig(null);
    }

    /**
     * 停止连接
     */
    public void stop(ConnCallback callback) {
        // Keeps the push uid binding, since unRegister is false.
        stop(false, callback);
    }
}
