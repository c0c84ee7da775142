/*
 * Owns the ConnClient and the observer objects that feed it, and turns each ConnCallback into a
 * ResponseCallback for the client. The filter, push, message and connection-state observers exist
 * from construction, so listeners registered through them work before init. init builds the client
 * with those observers plus a TrackCa tracker and wires the push observer to the client. Until
 * then mConnClient is null, and each client-backed method checks for that, returning quietly,
 * logging, returning null or false, or reporting an error code: 2002 for start, -1 for stop, 1004
 * for subscribe, syncHistoryMsg and unSubscribe, and 1005 for send.
 */
package com.wellara.luban.comm.api;

import android.app.Application;

import com.wellara.luban.comm.adapter.track.TrackCa;
import com.wellara.luban.comm.api.center.ConnStateCenter;
import com.wellara.luban.comm.conn.core.addr.ConnSocketAddress;
import com.quavatro.ingkee.atom.AtomManager;
import com.quavatro.ingkee.logger.IKLog;

import app.comm.core.sdk.client.ConnClient;
import app.comm.core.sdk.client.refresh.RefreshRequest;
import app.comm.core.sdk.conn.message.client.SendRequest;
import app.comm.core.sdk.conn.push.PushAckListener;
import app.comm.core.sdk.conn.push.PushMsgObserver;
import app.comm.core.sdk.conn.push.PushObserver;
import app.comm.core.sdk.conn.response.ResponseCallback;
import app.comm.core.sdk.conn.state.ConnStateObserver;
import app.comm.core.sdk.conn.state.msg.FilterMsgObserver;
import app.comm.core.sdk.conn.state.msg.MessageCenter;
import app.comm.core.sdk.conn.state.msg.MessageListener;
import app.comm.core.sdk.conn.state.user.UidInfo;
import app.comm.core.sdk.conn.subscribe.Subscriber;
import app.comm.core.sdk.service.push.ProtocolFactory;

import java.util.Map;

import org.json.JSONObject;

/**
 * 实际操作长连接Client的类
 */
public class LuBanCommManager {
    private static final String TAG = "LuBanCommManager";

    /**
     * Only read through isDebug; in this class it gates the not-initialized info logs in start and
     * stop.
     */
    private boolean isDebug = false;

    /**
     * These four observers are created eagerly and handed to the client builder in init, so
     * listeners added to them before init are kept.
     */
    private final FilterMsgObserver mMsgObserver = new FilterMsgObserver();
    private final PushObserver mPushObserver = new PushObserver();
    private final MessageCenter mMsgCenter = new MessageCenter();
    private final ConnStateCenter mConnStateCenter = new ConnStateCenter();


    /**
     * Null until init; every method other than init checks for null before touching it.
     */
    private ConnClient mConnClient;

    private ConnClient getConnClient() {
        return mConnClient;
    }

    public LuBanCommManager() {
    }

    public void addConnStateListener(IConnStateListener listener){
        mConnStateCenter.addConnStateListener(listener);
    }

    /**
     * 添加指定消息类型的监听
     */
    public void addFilterMsgObserver(String cmd, String home, MessageListener observer) {
        // Stored on the filter observer keyed by cmd and home; this works before init because that
        // observer is not tied to the client.
        mMsgObserver.addListener(cmd, home, observer);
    }

    /**
     * 添加消息监听
     */
    public void addMsgObserver(MessageListener listener) {
        mMsgCenter.addListener(listener);
    }

    /**
     * 清除连接携带的缓存
     */
    public void clearConnCache() {
        if (getConnClient() == null){
            IKLog.w(TAG, "长连接还未初始化", new Object[0]);
            return;
        }

        getConnClient().clearCache();
    }

    /**
     * @return 目前连接的地址
     */
    public ConnSocketAddress getConnectedAddr() {
        if (getConnClient() != null) {
            return getConnClient().getConnectedAddr();
        }
        return null;
    }

    public FilterMsgObserver getMsgObserver() {
        return mMsgObserver;
    }

    public PushObserver getPushObserver() {
        return mPushObserver;
    }

    public Map<String, Subscriber> getSubscribers() {
        // Returns null, not an empty map, before init, so callers must null-check.
        if (getConnClient() == null) {
            IKLog.w(TAG, "长连接还未初始化", new Object[0]);
            return null;
        }

        return getConnClient().getSubscribers();
    }

    public UidInfo getUid() {
        // Null before init; LuBanComm.stop relies on this to skip the push unbind.
        if (getConnClient() == null) {
            return null;
        }

        return getConnClient().getUid();
    }

    /**
     * 初始化
     */
    public void init(Application application) {

        // The tracker gets this manager and is registered both as a client observer and, below, as
        // the push ack listener.
        TrackCa trackCa = new TrackCa(application, this);
        ConnClient.ConnClientBuilder builder =
            new ConnClient.ConnClientBuilder(application);
        // The supplier builds the common params JSON from the atom model each time the client
        // invokes it, not once at init.
        builder.setAtomInfoProvider(() -> AtomManager.getInstance().getAtomModel().getCommonParams().toJson());
        builder.setProtocolFactory(new ProtocolFactory());
        // Observers are added in this order: tracker, connection-state center, filter observer,
        // push observer, message center.
        builder.addObserver(trackCa);
        builder.addObserver(mConnStateCenter);
        builder.addObserver(mMsgObserver);
        builder.addObserver(mPushObserver);
        builder.addObserver(mMsgCenter);
        builder.setEnabled(true);
        mConnClient = builder.build();

        // Must come after build; before it, getConnClient would still return null on the first
        // init.
        mPushObserver.setConnClient(getConnClient());

        setOnPushAckStatusChangedListener(trackCa);
    }

    public boolean isDebug() {
        return isDebug;
    }

    /**
     * 是否处于登录状态，登录成功
     */
    public boolean isLogin() {
        // False before init; otherwise this is the client's own login state.
        if (getConnClient() == null){
            return false;
        }

        return getConnClient().isLogin();
    }

    /**
     * 清除登陆状态
     */
    public void logout() {
        // Does nothing before init, as shutdown also does.
        if (getConnClient() == null){
            return;
        }

        getConnClient().logout();
    }

    /**
     * 刷新长连接事件
     */
    public void refresh(RefreshRequest refreshRequest) {
        // Before init, the refresh request is dropped after a warning.
        if (getConnClient() == null){
            IKLog.w(TAG, "长连接还未初始化", new Object[0]);
            return;
        }

        getConnClient().refresh(refreshRequest);
    }

    /**
     * 刷新Atom信息
     */
    public void refreshAtomInfo() {
        // Skipped silently before init, with no warning, unlike refresh.
        if (getConnClient() != null) {
            getConnClient().refreshAtomInfo();
        }
    }

    /**
     * 注册连接状态监听
     */
    public void registerConnStateObserver(ConnStateObserver observer) {
        // Unlike addConnStateListener, this goes straight to the client, so before init the
        // observer is dropped and is not added later.
        if (getConnClient() == null){
            IKLog.w(TAG, "长连接还未初始化", new Object[0]);
            return;
        }

        getConnClient().registerConnStateObserver(observer);
    }

    /**
     * 注册推送消息监听
     */
    public void registerPushMsgObserver(PushMsgObserver observer) {
        // Stored on the push observer, which exists before init, so this works at any time.
        mPushObserver.registerPushMsgObserver(observer);
    }

    public void removeConnStateListener(IConnStateListener listener){
        mConnStateCenter.removeConnStateListener(listener);
    }

    /**
     * 移除指定消息类型的监听
     */
    public void removeFilterMsgObserver(MessageListener listener) {
        mMsgObserver.removeListener(listener);
    }

    /**
     * 移除消息监听
     */
    public void removeMsgObserver(MessageListener listener) {
        mMsgCenter.removeListener(listener);
    }

    /**
     * 发送消息
     */
    public void send(SendRequest sendRequest) {
        // Both sendRequest and its callback must be non-null; before init, the callback gets code
        // 1005.
        if (getConnClient() == null){
            IKLog.w(TAG, "请先初始化鲁班通信SDK", new Object[0]);
            sendRequest.callback.onResponse(1005, "请先初始化鲁班通信SDK", null);
            return;
        }

        getConnClient().send(sendRequest);
    }

    /**
     * 设置是否 debug 模式
     */
    public void setDebug(boolean isDebug) {
        // Only affects logging in this class; the flag is never passed to the client.
        this.isDebug = isDebug;
    }

    /**
     * 设置推送消息ACK监听
     */
    public void setOnPushAckStatusChangedListener(PushAckListener listener) {
        // init sets this to the tracker; a later call passes another listener to the push
        // observer.
        mPushObserver.setAckListener(listener);
    }

    /**
     * 停止长连接,释放资源
     */
    public void shutdown() {
        if (getConnClient() == null){
            return;
        }

        getConnClient().shutdown();
    }

    /**
     * 开启长连接
     */
    public void start(UidInfo uidInfo , ConnCallback callback) {
        // The callback must be non-null; LuBanComm guarantees that by substituting
        // ConnCallback.empty.
        if (getConnClient() == null){
            if (isDebug()){
                IKLog.i(TAG, "start :长连接还未初始化", new Object[] {});
            }

            callback.onResponse(2002, "长连接还未初始化", null);
            return;
        }

        getConnClient().start(uidInfo, new ResponseCallback() {
            @Override
            public void onFail(int code, Throwable throwable, JSONObject body) {
                // A failure without a throwable gets an empty message, so onFail(3, null, body)
                // becomes onResponse(3, "", body).
                callback.onResponse(code, throwable == null ? "" : throwable.getMessage(), body);
            }

            @Override
            public void onSuccess(JSONObject body) {
                // Success always maps to CODE_SUCCESS and passes the client's body through.
                callback.onResponse(ConnCallback.CODE_SUCCESS, "成功", body);
            }
        });
    }

    /**
     * 停止连接
     */
    @Deprecated
    public void stop(ConnCallback callback) {
        if (getConnClient() == null){
            if (isDebug()){
                IKLog.i(TAG, "stop :长连接还未初始化", new Object[] {});
            }

            // Before init this reports -1, unlike the 1004, 1005 and 2002 codes used elsewhere.
            callback.onResponse(-1, "长连接还未初始化", null);
            return;
        }

        // Logout runs before shutdown, and success is then reported without checking either step.
        logout();
        shutdown();

        callback.onResponse(ConnCallback.CODE_SUCCESS, "成功", null);
    }

    /**
     * 定阅连接ID
     */
    public boolean subscribe(String topic, ConnCallback callback) {
        if (getConnClient() == null){
            // Before init, both the callback and the return value signal failure.
            callback.onResponse(1004, "长连接还未初始化", null);

            return false;
        }

        // The return value is the client's own result for the subscribe request; the outcome also
        // reaches the callback through the wrapper.
        return getConnClient().subscribe(topic, new ResponseCallback() {
            @Override
            public void onFail(int code, Throwable throwable, JSONObject body) {
                callback.onResponse(code, throwable == null ? "" : throwable.getMessage(), body);
            }

            @Override
            public void onSuccess(JSONObject body) {
                callback.onResponse(ConnCallback.CODE_SUCCESS, "成功", body);
            }
        });
    }

    /**
     * 同步定阅连接ID 的历史消息
     */
    public void syncHistoryMsg(String topic, ConnCallback callback) {
        if (getConnClient() == null) {
            // Before init, code 1004 as in subscribe, but there is no return value.
            callback.onResponse(1004, "长连接还未初始化", null);
            return;
        }

        // Uses the same failure and success mapping as start.
        getConnClient().syncHistoryMsg(topic, new ResponseCallback() {
            @Override
            public void onFail(int code, Throwable throwable, JSONObject body) {
                callback.onResponse(code, throwable == null ? "" : throwable.getMessage(), body);
            }

            @Override
            public void onSuccess(JSONObject body) {
                callback.onResponse(ConnCallback.CODE_SUCCESS, "成功", body);
            }
        });
    }

    /**
     * 移除定阅连接ID
     */
    public boolean unSubscribe(String topic, ConnCallback callback) {
        if (getConnClient() == null){
            callback.onResponse(1004, "长连接还未初始化", null);
            return false;
        }

        // Results are mapped as in subscribe, and the client's boolean is returned unchanged.
        return getConnClient().unsubscribe(topic, new ResponseCallback() {
            @Override
            public void onFail(int code, Throwable throwable, JSONObject body) {
                callback.onResponse(code, throwable == null ? "" : throwable.getMessage(), body);
            }

            @Override
            public void onSuccess(JSONObject body) {
                callback.onResponse(ConnCallback.CODE_SUCCESS, "成功", body);
            }
        });
    }

    /**
     * 注销连接状态监听
     */
    public void unregisterConnStateObserver(ConnStateObserver observer) {
        // Before init, nothing is removed anywhere, mirroring registerConnStateObserver.
        if (getConnClient() == null){
            IKLog.w(TAG, "长连接还未初始化", new Object[0]);
            return;
        }

        getConnClient().unregisterConnStateObserver(observer);
    }

    /**
     * 注销推送消息监听
     */
    public void unregisterPushMsgObserver(PushMsgObserver observer) {
        // Works before init, like registerPushMsgObserver.
        mPushObserver.unregisterPushMsgObserver(observer);
    }
}
