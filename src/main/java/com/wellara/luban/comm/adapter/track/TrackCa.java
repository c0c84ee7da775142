/*
 * Turns connection-lifecycle, push and decode callbacks from the connection layer into quality
 * tracking records and sends them through the shared Trackers instance. Most reports follow the
 * same path: read the current connected address from the manager, fill host, port, cost and cause,
 * add whether the network is connected, and attach the network-quality snapshot from
 * IkNetQualityEvaluator. Handshake, login, connect-success and RTT events also feed an RttReport
 * into that evaluator before the snapshot is read, so those reports include their own sample. The
 * last exception seen on the channel and the hash of the last reported connect-failure cause are
 * kept between calls, the second one statically across all instances.
 */
package com.wellara.luban.comm.adapter.track;

import android.content.Context;
import android.text.TextUtils;

import com.wellara.luban.comm.adapter.track.entity.TrackLinkCaBackup;
import com.wellara.luban.comm.adapter.track.entity.TrackLinkCaConnBreak;
import com.wellara.luban.comm.adapter.track.entity.TrackLinkCaConnRtt;
import com.wellara.luban.comm.adapter.track.entity.TrackLinkCaConnect;
import com.wellara.luban.comm.adapter.track.entity.TrackLinkCaHandshake;
import com.wellara.luban.comm.adapter.track.entity.TrackLinkCaLogin;
import com.wellara.luban.comm.adapter.track.entity.TrackLinkCaLogout;
import com.wellara.luban.comm.adapter.track.entity.TrackLinkCaParseFail;
import com.wellara.luban.comm.adapter.track.entity.TrackLinkCaSubscribe;
import com.wellara.luban.comm.adapter.track.entity.TrackLinkCaUnsubscribe;
import com.wellara.luban.comm.adapter.track.entity.TrackPushLinkAck;
import com.wellara.luban.comm.adapter.track.entity.TrackPushLinkArrive;
import com.wellara.luban.comm.adapter.track.entity.TrackPushLinkSyn;
import com.wellara.luban.comm.api.LuBanCommManager;
import com.wellara.luban.comm.conn.core.InkeConnException;
import com.wellara.luban.comm.conn.core.addr.ConnSocketAddress;
import com.quavatro.iknetevaluator.IkNetQualityEvaluator;
import com.quavatro.ingkee.tracker.Trackers;

import shared.link.client.module.common.location.LocationInfo;
import shared.link.client.module.conn.core.ConnDispatch;
import shared.link.client.module.conn.core.ConnHandler;
import shared.link.client.module.conn.core.ConnPacket;
import shared.link.client.module.conn.core.attempt.ConnAttempt;
import shared.link.client.module.conn.core.event.handshake.HandshakeEvent;
import shared.link.client.module.conn.core.event.rtt.ConnRttEvent;
import shared.link.client.module.conn.core.event.login.ConnLoginEvent;
import shared.link.client.module.conn.core.timeout.TimeoutEvent;
import shared.link.client.module.conn.core.code.Code;
import shared.link.client.module.conn.core.util.ConnUtils;
import shared.link.client.module.conn.core.decode.DecodeEvents;
import shared.link.client.module.conn.core.decode.parse.ParseFailEvent;
import shared.link.client.module.conn.push.PushAckListener;
import shared.link.client.module.conn.subscribe.Subscriber;
import shared.link.client.module.conn.subscribe.event.BackupEvent;
import shared.link.client.module.conn.subscribe.event.SubscribeEvent;
import shared.net.quality.model.NetQuality;
import shared.net.quality.model.RttReport;

import java.util.List;

/**
 * onChannelActive, onChannelRead, onLoginSuccess, onShutdown and onConnectStart pass straight to
 * ConnDispatch with this handler. The other callbacks build and send tracking records, and
 * onUserEvent routes typed events to the private track methods.
 */
public class TrackCa extends ConnHandler implements PushAckListener {
    /**
     * Values written to the stat field of handshake, login, subscribe and connect records: SUCCESS
     * when the event succeeded, FAILURE otherwise. Logout writes the literal "0" instead.
     */
    public final static String SUCCESS = "0";
    public final static String FAILURE = "1";

    /**
     * Written by onExceptionCaught and read by onChannelInActive, which may run on a different
     * callback thread. The field is volatile so the read sees the latest write. It is never
     * cleared, so a break report can carry a cause from an earlier failure.
     */
    private volatile Throwable lastCause;
    /**
     * Public static, so it is set from outside this class and shared by every instance. Only the
     * sampled RTT report reads it, and it is left unset when null.
     */
    public static LocationInfo mLocationInfo;
    private final LuBanCommManager inkeConnApi;
    /**
     * Hash of the cause string from the most recent connect-failure report, used by
     * shouldTrackConnectFailed to drop consecutive duplicates. It starts at 0 and is shared by
     * every instance.
     */
    private static volatile int lastCauseId;

    /**
     * Only the manager is kept. It is the source of the connected address for every report except
     * connect success and failure, which take their addresses from their arguments.
     */
    public TrackCa(Context context, LuBanCommManager inkeConnApi) {
        this.inkeConnApi = inkeConnApi;
    }

    private LuBanCommManager getApi() {
        return inkeConnApi;
    }

    //默认处理
    @Override
    public void onChannelActive() {
        // Pure delegation, like onChannelRead, onLoginSuccess, onShutdown and onConnectStart. No
        // record is produced here.
        ConnDispatch.onChannelActive(this);
    }

    @Override
    public void onChannelRead(ConnPacket packet) {
        ConnDispatch.onChannelRead(this, packet);
    }

    @Override
    public void onShutdown() {
        ConnDispatch.onShutdown(this);
    }

    /**
     * Formats an exception as class name, a dash, then message. For example, an IOException with
     * message "reset" gives "java.io.IOException-reset", a null message gives "...-null", and a
     * null cause gives "unknown".
     */
    public static String getCause(Throwable cause) {
        return cause == null ? "unknown" : cause.getClass().getName() + '-' + cause.getMessage();
    }

    @Override
    public void onChannelInActive() {
        // Reports a connection break using the address the manager still reports and the exception
        // stored by onExceptionCaught. This report does not feed an RTT sample to the evaluator.
        ConnSocketAddress connectedAddress = getConnectedAddress(getApi());

        TrackLinkCaConnBreak linkCaConnBreak = new TrackLinkCaConnBreak();
        linkCaConnBreak.host = connectedAddress.ip;
        linkCaConnBreak.port = str(connectedAddress.port);
        linkCaConnBreak.conn = "ca";
        linkCaConnBreak.cause = getCause(this.lastCause);
        //网络连接
        linkCaConnBreak.conn_state = getConnStat();


        // Quality snapshot block, repeated in most reports: status, score and stability from the
        // evaluator's current NetQuality, plus the local congestion score, all turned into
        // strings.
        NetQuality netQuality = IkNetQualityEvaluator.getInstance().getNetQuality();
        linkCaConnBreak.net_status = netQuality.status();
        linkCaConnBreak.net_score = String.valueOf(netQuality.score);
        linkCaConnBreak.stability_score = String.valueOf(netQuality.stability);
        linkCaConnBreak.wait_score = String.valueOf(IkNetQualityEvaluator.getInstance().getLocalCongestionScore());

        // Each report is sent with its own event name, the "quality" category and false as the
        // last argument.
        Trackers.getInstance().sendTrackData(linkCaConnBreak, "link_ca_conn_break", "quality", false);
    }

    @Override
    public void onExceptionCaught(Throwable cause) {
        // Only stored. The break report made later in onChannelInActive picks it up.
        this.lastCause = cause;
    }

    @Override
    public void onLoginSuccess(long uid) {
        ConnDispatch.onLoginSuccess(this, uid);
    }

    @Override
    public void onLogoutSuccess() {
        TrackLinkCaLogout trackLinkCaLogout = new TrackLinkCaLogout();
        // Logout is always recorded as stat "0" with cost 0 and an empty cause. Only the address,
        // connection state and quality snapshot vary.
        trackLinkCaLogout.stat = "0";
        ConnSocketAddress connSocketAddress = getConnectedAddress(getApi());
        trackLinkCaLogout.host = connSocketAddress.ip;
        trackLinkCaLogout.port = str(connSocketAddress.port);
        trackLinkCaLogout.cost = str(0);
        trackLinkCaLogout.cause = "";
        trackLinkCaLogout.conn_state = getConnStat();
        trackLinkCaLogout.address_refresh_time = str(connSocketAddress.createTime);

        NetQuality netQuality = IkNetQualityEvaluator.getInstance().getNetQuality();
        trackLinkCaLogout.net_status = netQuality.status();
        trackLinkCaLogout.net_score = String.valueOf(netQuality.score);
        trackLinkCaLogout.stability_score = String.valueOf(netQuality.stability);
        trackLinkCaLogout.wait_score = String.valueOf(IkNetQualityEvaluator.getInstance().getLocalCongestionScore());

        // Unlike the other reports, this uses the single-argument sendTrackData with no event name
        // or category.
        Trackers.getInstance().sendTrackData(trackLinkCaLogout);
    }

    public static String getCause(Code code) {
        // Formats a protocol code as lowercase hex with a "0x" prefix. For example, value 255
        // gives "0xff". This overload is public and is not called from within this class.
        return "0x" + Integer.toHexString(code.value());
    }

    @Override
    public void onPushArrive(long uid, List<String> taskIds) {
        TrackPushLinkArrive linkArrive = new TrackPushLinkArrive();
        linkArrive.uid = String.valueOf(uid);
        // Task ids are sent as one comma-joined string. For example, ["a","b"] becomes "a,b", and
        // an empty list becomes "".
        linkArrive.taskid = TextUtils.join(",", taskIds);
        Trackers.getInstance().sendTrackData(linkArrive, "push_link_arrive", "quality", false);
    }

    @Override
    public void onRevAckResult(long uid, List<String> taskIds) {
        //sdk回ack的结果
        TrackPushLinkAck trackPushLinkAck = new TrackPushLinkAck();
        trackPushLinkAck.uid = String.valueOf(uid);
        trackPushLinkAck.taskid = TextUtils.join(",", taskIds);
        Trackers.getInstance().sendTrackData(trackPushLinkAck, "push_link_ack", "quality", false);
    }

    @Override
    public void onSendSynResult(long uid, List<String> taskIds, int stat, Throwable cause) {
        //sdk回syn的结果
        TrackPushLinkSyn trackPushLinkSyn = new TrackPushLinkSyn();
        trackPushLinkSyn.uid = String.valueOf(uid);
        trackPushLinkSyn.taskid = TextUtils.join(",", taskIds);
        trackPushLinkSyn.stat = String.valueOf(stat);
        // Any stat other than 0 counts as failure and gets the formatted cause. A null cause
        // becomes "unknown".
        trackPushLinkSyn.cause = stat == 0 ? "" : getCause(cause);
        Trackers.getInstance().sendTrackData(trackPushLinkSyn, "push_link_syn", "quality", false);
    }

    private static ConnSocketAddress getConnectedAddress(LuBanCommManager inkeConnApi) {
        // The chain is given the manager, a reference to getConnectedAddr, and a supplier that
        // builds a ConnSocketAddress from "" and 0. Callers read ip, port and createTime from the
        // result without a null check.
        return r.a.a.d.h(inkeConnApi).f(LuBanCommManager::getConnectedAddr).i(() -> new ConnSocketAddress("", 0));
    }

    @Override
    public void onUserEvent(Object evt) {
        // Tested in order with instanceof. An event matching none of these types is ignored.
        // ParseFailEvent and DecodeEvents.Failure both end in trackMsgParseFail with their packet
        // and cause.
        if (evt instanceof HandshakeEvent) {
            trackHandshake((HandshakeEvent) evt);
        } else if (evt instanceof ConnLoginEvent) {
            trackUaLogin((ConnLoginEvent) evt);
        } else if (evt instanceof ParseFailEvent) {
            ParseFailEvent parseFailEvent = (ParseFailEvent) evt;
            trackMsgParseFail(parseFailEvent.packet, parseFailEvent.cause);
        } else if (evt instanceof DecodeEvents.Failure) {
            DecodeEvents.Failure failure = (DecodeEvents.Failure) evt;
            trackMsgParseFail(failure.packet, failure.cause);
        } else if (evt instanceof TimeoutEvent) {
            // Type 0 is recorded as a handshake timeout, 1 as a login timeout and 2 as a subscribe
            // timeout. Any other type produces nothing.
            int type = ((TimeoutEvent) evt).type;

            if (type == 0) {
                trackHandshakeTimeout();
            } else if (type == 1) {
                trackUaLoginTimeout();
            } else if (type == 2) {
                trackSubscribeTimeout();
            }
        } else if (evt instanceof SubscribeEvent) {
            trackSubscribe((SubscribeEvent) evt);
        } else if (evt instanceof ConnRttEvent) {
            ConnRttEvent rttEvent = (ConnRttEvent) evt;

            // Every RTT event updates the evaluator, so quality snapshots in later reports reflect
            // it even when this event is not reported.
            IkNetQualityEvaluator.getInstance().updateRttReport(new RttReport(rttEvent.rtt));

            // Math.random() returns a value in [0,1), so about one RTT event in a hundred is sent
            // as a link_ca_conn_rtt record.
            if (Math.random() <= 0.01) {
                TrackLinkCaConnRtt trackLinkCaConnRtt = new TrackLinkCaConnRtt();
                trackLinkCaConnRtt.rtt = String.valueOf(rttEvent.rtt);
                // Read once into a local so the null check and the three field reads use the same
                // object, even if the static field is reassigned meanwhile.
                LocationInfo locationInfo = mLocationInfo;
                if (null != locationInfo) {
                    trackLinkCaConnRtt.coutry = locationInfo.country;
                    trackLinkCaConnRtt.provience = locationInfo.province;
                    trackLinkCaConnRtt.city = locationInfo.city;
                }

                NetQuality netQuality = IkNetQualityEvaluator.getInstance().getNetQuality();
                trackLinkCaConnRtt.net_status = netQuality.status();
                trackLinkCaConnRtt.net_score = String.valueOf(netQuality.score);
                trackLinkCaConnRtt.stability_score = String.valueOf(netQuality.stability);
                trackLinkCaConnRtt.wait_score = String.valueOf(IkNetQualityEvaluator.getInstance().getLocalCongestionScore());

                Trackers.getInstance().sendTrackData(trackLinkCaConnRtt, "link_ca_conn_rtt", "quality", false);
            }


        } else if (evt instanceof BackupEvent) {
            BackupEvent backupEvent = (BackupEvent) evt;
            TrackLinkCaBackup caBackup = new TrackLinkCaBackup();
            caBackup.cost = String.valueOf(backupEvent.cost);
            // A successful backup is always reported with code "200". Otherwise the code the event
            // carries is passed through.
            caBackup.code = backupEvent.success?"200":backupEvent.code;
            caBackup.conn_state = getConnStat();
            caBackup.msg_count = String.valueOf(backupEvent.msgCount);

            Trackers.getInstance().sendTrackData(caBackup, "link_ca_backup","quality",false);
        }
    }

    private void trackHandshake(HandshakeEvent handshakeEvent) {
        TrackLinkCaHandshake caHandshake = new TrackLinkCaHandshake();
        // The cause is formatted only on failure. A successful handshake gets an empty cause.
        caHandshake.stat = handshakeEvent.success ? SUCCESS : FAILURE;
        ConnSocketAddress addr = getConnectedAddress(getApi());
        caHandshake.host = addr.ip;
        caHandshake.port = str(addr.port);
        caHandshake.cost = str(handshakeEvent.cost);
        caHandshake.cause = handshakeEvent.success ? "" : getCause(handshakeEvent.cause);
        caHandshake.conn_state = getConnStat();
        caHandshake.address_refresh_time = str(addr.createTime);
        // The handshake cost goes in as an RTT sample before getNetQuality. Moving it after would
        // make this report's quality fields miss its own sample.
        IkNetQualityEvaluator.getInstance().updateRttReport(new RttReport(handshakeEvent.cost));
        NetQuality netQuality = IkNetQualityEvaluator.getInstance().getNetQuality();
        caHandshake.net_status = netQuality.status();
        caHandshake.net_score = String.valueOf(netQuality.score);
        caHandshake.stability_score = String.valueOf(netQuality.stability);
        caHandshake.wait_score = String.valueOf(IkNetQualityEvaluator.getInstance().getLocalCongestionScore());
        Trackers.getInstance().sendTrackData(caHandshake, "link_ca_handshake", "quality", false);
    }

    private void trackHandshakeTimeout() {
        TrackLinkCaHandshake linkCaHandshake = new TrackLinkCaHandshake();
        linkCaHandshake.stat = FAILURE;
        ConnSocketAddress connSocketAddress = getConnectedAddress(getApi());
        linkCaHandshake.host = connSocketAddress.ip;
        linkCaHandshake.port = str(connSocketAddress.port);
        // A timeout has no measured cost, so the fixed value 10000 is used both as the reported
        // cost and, below, as the RTT sample fed to the evaluator.
        linkCaHandshake.cost = str(10000);
        linkCaHandshake.cause = "timeout";
        linkCaHandshake.conn_state = getConnStat();
        linkCaHandshake.address_refresh_time = str(connSocketAddress.createTime);

        IkNetQualityEvaluator.getInstance().updateRttReport(new RttReport(10000.0));
        NetQuality netQuality = IkNetQualityEvaluator.getInstance().getNetQuality();
        linkCaHandshake.net_status = netQuality.status();
        linkCaHandshake.net_score = String.valueOf(netQuality.score);
        linkCaHandshake.stability_score = String.valueOf(netQuality.stability);
        linkCaHandshake.wait_score = String.valueOf(IkNetQualityEvaluator.getInstance().getLocalCongestionScore());

        Trackers.getInstance().sendTrackData(linkCaHandshake, "link_ca_handshake", "quality", false);
    }

    private void trackMsgParseFail(ConnPacket packet, Throwable cause) {
        TrackLinkCaParseFail trackLinkCaParseFail = new TrackLinkCaParseFail();
        ConnSocketAddress connectedAddress = getConnectedAddress(getApi());
        trackLinkCaParseFail.host = connectedAddress.ip;
        trackLinkCaParseFail.port = str(connectedAddress.port);
        // Header fields of the packet that failed to parse are copied as decimal strings: cmd,
        // seq, version, response code and body length. They are taken from the packet, not from
        // the decoded body.
        trackLinkCaParseFail.cmd = str(packet.cmd.value());
        trackLinkCaParseFail.seq = str(packet.seq.value());
        trackLinkCaParseFail.version = str(packet.version.value());
        trackLinkCaParseFail.rescode = str(packet.resCode.value());
        trackLinkCaParseFail.body_len = str(packet.bodyLen.value());
        trackLinkCaParseFail.cause = getCause(cause);
        trackLinkCaParseFail.conn_state = getConnStat();

        NetQuality netQuality = IkNetQualityEvaluator.getInstance().getNetQuality();
        trackLinkCaParseFail.net_status = netQuality.status();
        trackLinkCaParseFail.net_score = String.valueOf(netQuality.score);
        trackLinkCaParseFail.stability_score = String.valueOf(netQuality.stability);
        trackLinkCaParseFail.wait_score = String.valueOf(IkNetQualityEvaluator.getInstance().getLocalCongestionScore());

        Trackers.getInstance().sendTrackData(trackLinkCaParseFail, "link_ca_parse_fail", "quality", false);
    }

    private void trackSubscribe(SubscribeEvent subscribeEvent) {
        //记录信息
        ConnSocketAddress connectedAddress = getConnectedAddress(getApi());
        //订阅
        if (subscribeEvent.type == Subscriber.SUBSCRIBE_CODE) {
            TrackLinkCaSubscribe trackLinkCaSubscribe = new TrackLinkCaSubscribe();
            trackLinkCaSubscribe.stat = subscribeEvent.success ? SUCCESS : FAILURE;
            trackLinkCaSubscribe.host = connectedAddress.ip;
            trackLinkCaSubscribe.port = str(connectedAddress.port);
            trackLinkCaSubscribe.cost = str(subscribeEvent.cost);
            trackLinkCaSubscribe.cause = subscribeEvent.success ? "" : getCause(subscribeEvent.cause);
            trackLinkCaSubscribe.conn_state = getConnStat();
            Trackers.getInstance().sendTrackData(trackLinkCaSubscribe, "link_ca_subscribe", "quality", false);
        }
        //取消订阅
        else {
            TrackLinkCaUnsubscribe trackLinkCaUnsubscribe = new TrackLinkCaUnsubscribe();
            trackLinkCaUnsubscribe.stat = subscribeEvent.success ? SUCCESS : FAILURE;
            trackLinkCaUnsubscribe.host = connectedAddress.ip;
            trackLinkCaUnsubscribe.port = str(connectedAddress.port);
            trackLinkCaUnsubscribe.cost = str(subscribeEvent.cost);
            trackLinkCaUnsubscribe.cause = subscribeEvent.success ? "" : getCause(subscribeEvent.cause);
            trackLinkCaUnsubscribe.conn_state = getConnStat();
            Trackers.getInstance().sendTrackData(trackLinkCaUnsubscribe, "link_ca_unsubscribe", "quality", false);
        }
    }

    /**
     * Timeouts are always recorded as a failed subscribe with cost 10000 and cause "timeout",
     * never as an unsubscribe, and without an RTT sample.
     */
    private void trackSubscribeTimeout() {
        ConnSocketAddress connectedAddress = getConnectedAddress(getApi());
        //订阅
        TrackLinkCaSubscribe subscribePushTrack = new TrackLinkCaSubscribe();
        subscribePushTrack.stat = FAILURE;
        subscribePushTrack.host = connectedAddress.ip;
        subscribePushTrack.port = str(connectedAddress.port);
        subscribePushTrack.cost = str(10000);
        subscribePushTrack.cause = "timeout";
        subscribePushTrack.conn_state = getConnStat();
        Trackers.getInstance().sendTrackData(subscribePushTrack, "link_ca_subscribe", "quality", false);

    }

    /**
     * Same flow as trackHandshake: the login cost becomes an RTT sample before the quality
     * snapshot is taken, and the record is sent as link_ca_login.
     */
    private void trackUaLogin(ConnLoginEvent event) {
        TrackLinkCaLogin caLogin = new TrackLinkCaLogin();
        caLogin.stat = event.success ? SUCCESS : FAILURE;
        ConnSocketAddress addr = getConnectedAddress(getApi());
        caLogin.host = addr.ip;
        caLogin.port = str(addr.port);
        caLogin.cost = str(event.cost);
        caLogin.cause = event.success ? "" : getCause(event.cause);
        caLogin.conn_state = getConnStat();
        caLogin.address_refresh_time = str(addr.createTime);
        IkNetQualityEvaluator.getInstance().updateRttReport(new RttReport(event.cost));
        NetQuality netQuality = IkNetQualityEvaluator.getInstance().getNetQuality();
        caLogin.net_status = netQuality.status();
        caLogin.net_score = String.valueOf(netQuality.score);
        caLogin.stability_score = String.valueOf(netQuality.stability);
        caLogin.wait_score = String.valueOf(IkNetQualityEvaluator.getInstance().getLocalCongestionScore());
        Trackers.getInstance().sendTrackData(caLogin, "link_ca_login", "quality", false);
    }

    /**
     * Mirrors trackHandshakeTimeout for login: fixed cost and RTT sample of 10000 and cause
     * "timeout".
     */
    private void trackUaLoginTimeout() {
        TrackLinkCaLogin caLogin = new TrackLinkCaLogin();
        caLogin.stat = FAILURE;
        ConnSocketAddress addr = getConnectedAddress(getApi());
        caLogin.host = addr.ip;
        caLogin.port = str(addr.port);
        caLogin.cost = str(10000);
        caLogin.cause = "timeout";
        caLogin.conn_state = getConnStat();
        caLogin.address_refresh_time = str(addr.createTime);

        IkNetQualityEvaluator.getInstance().updateRttReport(new RttReport(10000.0));
        NetQuality netQuality = IkNetQualityEvaluator.getInstance().getNetQuality();
        caLogin.net_status = netQuality.status();
        caLogin.net_score = String.valueOf(netQuality.score);
        caLogin.stability_score = String.valueOf(netQuality.stability);
        caLogin.wait_score = String.valueOf(IkNetQualityEvaluator.getInstance().getLocalCongestionScore());
        Trackers.getInstance().sendTrackData(caLogin, "link_ca_login", "quality", false);
    }

    /**
     * Suppresses only a cause whose hash equals the previous reported one. For example, causes A,
     * A, B, A give true, false, true, true. The first cause whose hash is 0 is also suppressed,
     * because lastCauseId starts at 0. The check and the update are not atomic.
     */
    public static boolean shouldTrackConnectFailed(String cause) {
        int causeId = cause.hashCode();
        //只要相邻两次报错信息不一样,就上报
        if (causeId == lastCauseId) {
            return false;
        }
        lastCauseId = causeId;
        return true;
    }

    @Override
    public void onConnectFailed(ConnAttempt cur, List<ConnAttempt> attempts) {
        // Reports a failed connect attempt along with the other attempts passed in, unless the
        // failure is an invalid address, every attempt lacked a network, or the cause repeats the
        // previous report.
        final Throwable curCause = cur.cause;

        // Failures caused by an invalid address are never reported.
        if (curCause instanceof InkeConnException.InvalidConnAddressException) {
            return;
        }

        //所有连接都是无网络错误时不上报
        boolean ignoreNoNet = false;
        // A no-network failure is dropped only if every non-null attempt also failed with no
        // network. For example, [NoNet, NoNet] is dropped, while [NoNet, a timeout] is reported. A
        // null attempts list with a no-network cause is dropped as well.
        if (curCause instanceof InkeConnException.NoNetWorkException) {
            ignoreNoNet = true;
            if (null != attempts) {
                for (ConnAttempt next : attempts) {
                    if (null != next && !(next.cause instanceof InkeConnException
                            .NoNetWorkException)) {
                        ignoreNoNet = false;
                        break;
                    }
                }
            }
        }
        if (ignoreNoNet) {
            return;
        }

        TrackLinkCaConnect connectTrack = new TrackLinkCaConnect();

        //记录当前连接错误的addr
        final ConnSocketAddress connectedAddress = cur.address;
        connectTrack.stat = FAILURE;
        connectTrack.host = connectedAddress.ip;
        connectTrack.port = str(connectedAddress.port);
        connectTrack.cost = str(cur.cost);
        connectTrack.cause = getCause(cur.cause);
        connectTrack.conn_state = getConnStat();
        //地址更新时间
        connectTrack.address_refresh_time = str(connectedAddress.createTime);

        //其他 port 连接失败统计
        if (null != attempts) {
            // Each attempt in the list becomes an IpPortConnectResult with its own address,
            // address refresh time, cost and formatted cause.
            for (ConnAttempt attempt : attempts) {
                final ConnSocketAddress addr = attempt.address;
                TrackLinkCaConnect.IpPortConnectResult operator = new TrackLinkCaConnect.IpPortConnectResult();
                operator.host = addr.ip;
                operator.port = str(addr.port);
                operator.address_refresh_time = str(addr.createTime);
                operator.cost = str(attempt.cost);
                operator.cause = getCause(attempt.cause);
                connectTrack.other_failed_addrs.add(operator);
            }
        }
        // No RTT sample is fed on failure. The snapshot reflects only earlier samples.
        NetQuality netQuality = IkNetQualityEvaluator.getInstance().getNetQuality();
        connectTrack.net_status = netQuality.status();
        connectTrack.net_score = String.valueOf(netQuality.score);
        connectTrack.stability_score = String.valueOf(netQuality.stability);
        connectTrack.wait_score = String.valueOf(IkNetQualityEvaluator.getInstance().getLocalCongestionScore());

        // The whole record is built before the duplicate check, and the check updates lastCauseId
        // only when it passes.
        if (shouldTrackConnectFailed(connectTrack.cause)) {
            Trackers.getInstance().sendTrackData(connectTrack, "link_ca_connect", "quality", false);
        }
    }

    @Override
    public void onConnectStart() {
        ConnDispatch.onConnectStart(this);
    }

    @Override
    public void onConnectSuccess(ConnSocketAddress connSocketAddress, long cost, List<ConnAttempt> failAddrs) {
        // Success is always reported, with no duplicate check. It does not reset lastCauseId, so a
        // failure cause repeated after a success is still suppressed.
        TrackLinkCaConnect connectTrack = new TrackLinkCaConnect();
        connectTrack.stat = SUCCESS;
        connectTrack.host = connSocketAddress.ip;
        connectTrack.port = str(connSocketAddress.port);
        connectTrack.cost = str(cost);
        connectTrack.cause = "";
        connectTrack.conn_state = getConnStat();
        connectTrack.address_refresh_time = str(connSocketAddress.createTime);

        //其他 port 连接失败统计
        if (null != failAddrs) {
            for (ConnAttempt attempt : failAddrs) {
                TrackLinkCaConnect.IpPortConnectResult operator = new TrackLinkCaConnect.IpPortConnectResult();
                final ConnSocketAddress addr = attempt.address;
                operator.host = addr.ip;
                operator.port = str(addr.port);
                operator.address_refresh_time = str(addr.createTime);
                operator.cost = str(attempt.cost);
                operator.cause = getCause(attempt.cause);
                connectTrack.other_failed_addrs.add(operator);
            }
        }
        // The connect cost is fed as an RTT sample before the snapshot, the same ordering as in
        // handshake and login.
        IkNetQualityEvaluator.getInstance().updateRttReport(new RttReport(cost));
        NetQuality netQuality = IkNetQualityEvaluator.getInstance().getNetQuality();
        connectTrack.net_status = netQuality.status();
        connectTrack.net_score = String.valueOf(netQuality.score);
        connectTrack.stability_score = String.valueOf(netQuality.stability);
        connectTrack.wait_score = String.valueOf(IkNetQualityEvaluator.getInstance().getLocalCongestionScore());
        Trackers.getInstance().sendTrackData(connectTrack, "link_ca_connect", "quality", false);
    }

    /**
     * Overloads for long and int so costs, ports and timestamps turn into decimal strings. For
     * example, 443 gives "443".
     */
    public static String str(long t) {
        return String.valueOf(t);
    }

    public static String str(int t) {
        return String.valueOf(t);
    }

    /**
     * "1" when ConnUtils.isConnected(true) holds, otherwise "0". The value is written to each
     * record's conn_state field.
     */
    private static String getConnStat() {
        return ConnUtils.isConnected(true) ? "1" : "0";
    }
}
