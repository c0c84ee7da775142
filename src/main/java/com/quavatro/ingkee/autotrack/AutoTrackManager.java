/*
 * Keeps one process-wide instance that turns user behavior into tracking events and hands them to
 * Trackers for batched sending. initAutoTrack stores the application context and config, loads the
 * first-install flag from the "autotrack" preferences, and sends an app start event if the app is
 * in the foreground. It then starts the behavior monitor, whose listeners send page-in,
 * page-leave, click and background/foreground events. It also fetches an allow-list of name
 * patterns and, on the main thread, resolves the user agent and starts a one-minute heartbeat.
 * Page and click events pass through autoTrackUpload, which checks them against that allow-list.
 * sendFragmentTrackData, sendTrackData and getXpath refuse to work until initFlag is set.
 */
package com.quavatro.ingkee.autotrack;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;

import com.wellara.core.network.IKNetworkManager;
import com.wellara.core.network.model.BaseRequest;
import com.wellara.core.network.model.BaseResponse;
import com.quavatro.ingkee.atom.AtomManager;
import com.quavatro.ingkee.autotrack.model.AutoTrackConfigModel;
import com.quavatro.ingkee.autotrack.model.TrackAppClick;
import com.quavatro.ingkee.autotrack.model.TrackAppEnd;
import com.quavatro.ingkee.autotrack.model.TrackAppStart;
import com.quavatro.ingkee.autotrack.model.TrackAppViewScreenIn;
import com.quavatro.ingkee.autotrack.model.TrackAppViewScreenLeave;
import com.quavatro.ingkee.autotrack.model.TrackHeartBeat;
import com.quavatro.ingkee.autotrack.monitor.api.BehaviorMonitor;
import com.quavatro.ingkee.autotrack.monitor.biz.BehaviorInfoManager;
import com.quavatro.ingkee.autotrack.monitor.biz.XPathFinder;
import com.quavatro.ingkee.autotrack.monitor.impl.NewBehaviorMonitorImpl;
import com.quavatro.ingkee.autotrack.monitor.model.BehaviorModel;
import com.quavatro.ingkee.autotrack.monitor.model.ClickModel;
import com.quavatro.ingkee.autotrack.monitor.model.PageModel;
import com.quavatro.ingkee.autotrack.utils.AppUtils;
import com.quavatro.ingkee.autotrack.utils.AtomChangObserver;
import com.quavatro.ingkee.autotrack.utils.AutoTrackLogger;
import com.quavatro.ingkee.autotrack.utils.CpuUtils;
import com.quavatro.ingkee.autotrack.utils.MainThreadUtils;
import com.quavatro.ingkee.tracker.TrackerConfig;
import com.quavatro.ingkee.tracker.Trackers;
import com.quavatro.ingkee.tracker.utils.ActivityHelper;

import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class AutoTrackManager {
    /**
     * Created eagerly; with the private constructor, getInstance is the only way to reach it.
     */
    private static final AutoTrackManager sInstance = new AutoTrackManager();
    private static final String TAG = "AutoTrackManager";

    /**
     * Volatile so other threads see it; initAutoTrack sets it only after every start step has been
     * issued.
     */
    private volatile boolean initFlag = false;
    /**
     * Uid last reported by refreshAutoTrackConfig; it starts empty, so the first refresh that
     * finds a non-empty uid sends a heartbeat.
     */
    private String mUid = "";
    private volatile Context mContext;
    private AutoTrackConfig mAutoTrackConfig;
    private BehaviorMonitor mBehaviorMonitor;
    /**
     * Loaded from the "first_install" preference and cleared by the first app_start sent while
     * preferences are available.
     */
    private boolean isFirstInstall = true;
    /**
     * Held only in memory, so the first app_start in every process reports a cold start.
     */
    private boolean isColdLauncher = true;
    /**
     * Null means no filter and every page and click is uploaded. Once the config arrives, only
     * names matching one of these patterns are uploaded, and an empty set blocks all of them.
     */
    private HashSet<String> mAutoTracks;
    private SharedPreferences mSharedPreferences;
    /**
     * Non-null means the heartbeat is already scheduled, which stops a second schedule.
     */
    private Timer mHeartBeatTimer;
    /**
     * Filled by initUa on the main thread and stays empty until that task runs; sent with every
     * timer heartbeat.
     */
    private String userAgent = "";

    /**
     * Asynchronous GET to configUrl, with the Atom model's values added by makeUrl. On success
     * with a non-null upload_event, a new set replaces mAutoTracks. A failure or a null list keeps
     * the previous value, which at first is null, so everything is uploaded.
     */
    private void startBehaviorConfig() {
        AutoTrackLogger.i("startBehaviorConfig");
        AutoTrackConfig autoTrackConfig = getInstance().getAutoTrackConfig();
        if (autoTrackConfig != null && !TextUtils.isEmpty(autoTrackConfig.configUrl)) {
            BaseRequest baseRequest = new BaseRequest();
            baseRequest.reqUrl = Trackers.getInstance().makeUrl(autoTrackConfig.configUrl, AtomManager.instance.model.toMap());
            baseRequest.reqType = IKNetworkManager.REQ_TYPE.GET;
            BaseResponse<AutoTrackConfigModel> baseResponse = new BaseResponse<>(AutoTrackConfigModel.class);
            IKNetworkManager.getInstance().getAsyncHttp(baseRequest, baseResponse, new IKNetworkManager.NetworkCallback<AutoTrackConfigModel>() {
                @Override
                public void onSuccess(AutoTrackConfigModel model) {
                    if (model != null && model.upload_event != null) {
                        mAutoTracks = new HashSet<String>();
                        for (String s : model.upload_event) {
                            mAutoTracks.add(s);
                            AutoTrackLogger.d("add path " + s);
                        }
                    }
                    if (model != null) {
                        AutoTrackLogger.d("get onSuccess " + model.error_msg + " " + model.dm_error);
                    }
                }

                @Override
                public void onFailure(int i) {
                    AutoTrackLogger.e("get onFailure " + i);
                }
            });
        }
    }

    /**
     * Runs from the main-thread task in initAutoTrack. It sends a heartbeat whenever the Atom
     * model changes and also on a Timer thread: once right away (delay 0), then every 60,000 ms.
     */
    private void startHeartBeat() {
        if (mHeartBeatTimer != null) {
            AutoTrackLogger.e("HeartBeat already started!");
            return;
        } else {
            AtomManager.instance.addListener(new AtomChangObserver(this::sendHeartBeat));
            mHeartBeatTimer = new Timer();
            mHeartBeatTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    sendHeartBeat();
                }
            }, 0, 60 * 1000);
        }

    }

    private AutoTrackManager() {
    }

    /**
     * Example: with patterns {".*Activity"}, "com.a.MainActivity" passes and "com.a.Dialog" does
     * not. An empty name never passes a non-null set, but passes when the set is null.
     */
    private boolean autoTrackUpload(String viewOrPage) {
        if (null == mAutoTracks) {
            return true;
        } else {
            if (!mAutoTracks.isEmpty()) {
                for (String item : mAutoTracks) {
                    if (matchViewOrPage(item, viewOrPage)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    public static AutoTrackManager getInstance() {
        return sInstance;
    }

    /**
     * WebView's default agent is only read in the main process, and any Throwable from it is
     * swallowed. The JVM "http.agent" property is the fallback, then "", so userAgent is never
     * null afterwards.
     */
    private void initUa(Context context) {
        if (AppUtils.isMainProcess(context)) {
            try {
                userAgent = WebSettings.getDefaultUserAgent(context);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        if (TextUtils.isEmpty(userAgent)) {
            userAgent = System.getProperty("http.agent");
        }
        if (userAgent == null) {
            userAgent = "";
        }

    }


    /**
     * matches() requires the whole content to fit the pattern, not a substring. The pattern is
     * compiled on every call, so an invalid pattern from the server throws PatternSyntaxException
     * here.
     */
    private boolean matchViewOrPage(String pattern, String content) {
        if (TextUtils.isEmpty(content)) {
            return false;
        } else {
            Pattern mPattern = Pattern.compile(pattern);
            return mPattern.matcher(content).matches();
        }
    }

    /**
     * NO_WRAP keeps the Base64 output on a single line. The bytes come from the platform default
     * charset.
     */
    private String paramBase64(String json) {
        return Base64.encodeToString(json.getBytes(), Base64.NO_WRAP);
    }

    private void sendStartTrack() {
        TrackAppStart start = new TrackAppStart();
        start.start_time = String.valueOf(System.currentTimeMillis());
        // first_start stays "1" on every start until preferences exist to persist false. commit
        // writes synchronously.
        if (isFirstInstall) {
            start.first_start = "1";
            if (null != mSharedPreferences) {
                isFirstInstall = false;
                mSharedPreferences.edit().putBoolean("first_install", isFirstInstall).commit();
            }
        } else {
            start.first_start = "0";
        }
        // mod is "0" for the first start in this process and "1" for later returns from
        // background.
        if (isColdLauncher) {
            start.mod = "0";
            isColdLauncher = false;
        } else {
            start.mod = "1";
        }
        String biz = TextUtils.isEmpty(mAutoTrackConfig.biz) ? "" : mAutoTrackConfig.biz;
        Trackers.getInstance().sendTrackData(start, biz, "app_start", "batch", true);
    }

    /**
     * Registers five listeners on the monitor. Behavior changes are ignored, and each listener
     * reads mAutoTrackConfig.biz, so the config must stay set.
     */
    private void startBehaviorMonitor() {
        if (mBehaviorMonitor == null) {
            AutoTrackLogger.e("BehaviorMonitor has not been inited!");
        } else {
            AutoTrackLogger.i("startBehaviorMonitor");
        }
        mBehaviorMonitor.startMonitor(new BehaviorMonitor.BehaviorListener() {
            @Override
            public void onBehaviorChange(BehaviorModel behaviorModel) {
            }
        }, new BehaviorMonitor.PageOpenListener() {

            @Override
            public void onPageOpenEvent(PageModel pageModel, PageModel referPageModel) {
                if (pageModel != null && AutoTrackManager.getInstance().autoTrackUpload(pageModel.pageName)) {
                    TrackAppViewScreenIn model = new TrackAppViewScreenIn();
                    AutoTrackLogger.d("open page name : " + pageModel.pageName);
                    AutoTrackLogger.d("open page time : " + pageModel.startTime);
                    model.screen_name = pageModel.pageName;
                    model.screen_time = String.valueOf(pageModel.startTime);
                    // With no referring page, the event records "Launcher" with time "0".
                    if (referPageModel != null) {
                        AutoTrackLogger.d("refer page name : " + referPageModel.pageName);
                        AutoTrackLogger.d("refer page time : " + referPageModel.startTime);
                        model.last_screen_name = referPageModel.pageName;
                        model.last_screen_time = String.valueOf(referPageModel.startTime);
                    } else {
                        AutoTrackLogger.d("refer page name : Launcher");
                        AutoTrackLogger.d("refer page time : unknown");
                        model.last_screen_name = "Launcher";
                        model.last_screen_time = "0";
                    }
                    AutoTrackLogger.i(TAG, "onPageOpenEvent:" + model);
                    String biz = TextUtils.isEmpty(mAutoTrackConfig.biz) ? "" : mAutoTrackConfig.biz;
                    Trackers.getInstance().sendTrackData(model, biz, "app_view_screen_in", "batch", true);
                }
            }
        }, new BehaviorMonitor.PageCloseListener() {
            @Override
            public void onPageCloseEvent(PageModel pageModel) {
                // Leave events are filtered by page name, the same way as open events.
                if (pageModel != null && AutoTrackManager.getInstance().autoTrackUpload(pageModel.pageName)) {
                    TrackAppViewScreenLeave model = new TrackAppViewScreenLeave();
                    model.screen_name = pageModel.pageName;
                    model.leave_screen_time = String.valueOf(pageModel.endTime);
                    AutoTrackLogger.d("close page name : " + pageModel.pageName);
                    AutoTrackLogger.d("close page time : " + pageModel.endTime);
                    AutoTrackLogger.d("stay page time : " + pageModel.stayTime);
                    Log.e(TAG, "onPageCloseEvent:" + model);
                    String biz = TextUtils.isEmpty(mAutoTrackConfig.biz) ? "" : mAutoTrackConfig.biz;
                    Trackers.getInstance().sendTrackData(model, biz, "app_view_screen_leave", "batch", true);
                }
            }
        }, new BehaviorMonitor.ClickEventListener() {
            @Override
            public void onClickEvent(ClickModel clickModel, int position) {
                if (clickModel != null) {
                    AutoTrackLogger.d("user click time : " + clickModel.clickTime);
                    AutoTrackLogger.d("user click view : " + clickModel.simplePath);
                }
                // Clicks are filtered by the view's simplePath, not by the page name.
                if (clickModel != null && AutoTrackManager.getInstance().autoTrackUpload(clickModel.simplePath)) {
                    TrackAppClick model = new TrackAppClick();
                    // screen_name comes from the monitor's current page and is left unset when
                    // there is none.
                    if (mBehaviorMonitor != null) {
                        PageModel pageModel = mBehaviorMonitor.getPageInfo();
                        if (pageModel != null) {
                            model.screen_name = pageModel.pageName;
                        }
                    }


                    model.xpath = clickModel.simplePath;
                    model.key_id = "";
                    TrackerConfig config = Trackers.getInstance().getTrackerConfig();
                    // Defaults to 10 without a tracker config. A positive interval sends with the
                    // last flag false, otherwise true. Example: an interval of 0 sends with true.
                    int retryInterval = 10;
                    if (config != null) {
                        retryInterval = config.getRetryInterval();
                    }


                    Log.d(TAG, "onClickEvent:" + model);

                    String biz = TextUtils.isEmpty(mAutoTrackConfig.biz) ? "" : mAutoTrackConfig.biz;
                    if (mAutoTrackConfig != null && retryInterval > 0) {
                        Trackers.getInstance().sendTrackData(model, biz, "app_click", "batch", false);
                    } else {
                        Trackers.getInstance().sendTrackData(model, biz, "app_click", "batch", true);
                    }
                }

            }
        }, new BehaviorMonitor.AppBackgroundListener() {
            @Override
            public void onAppBackground(boolean background) {
                // Background sends app_end. Foreground sends app_start, which now has mod "1"
                // because the cold flag was cleared. A heartbeat follows in both cases.
                if (background) {
                    AutoTrackLogger.i("onAppBackground");
                    TrackAppEnd model = new TrackAppEnd();
                    model.end_time = String.valueOf(System.currentTimeMillis());
                    String biz = TextUtils.isEmpty(mAutoTrackConfig.biz) ? "" : mAutoTrackConfig.biz;
                    Trackers.getInstance().sendTrackData(model, biz, "app_end", "batch", true);
                } else {
                    AutoTrackLogger.i("onAppForeground");
                    sendStartTrack();
                }
                sendHeartBeat();
            }
        });
    }

    public AutoTrackConfig getAutoTrackConfig() {
        return mAutoTrackConfig;
    }

    public BehaviorMonitor getBehaviorMonitor() {
        return mBehaviorMonitor;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Builds {appid, uid, page, time} as JSON and returns it Base64-encoded. page is "unknown" and
     * time is "0" without a current page. It returns "" when there is no config, and encodes "" if
     * the JSON build fails.
     */
    public String getSourceInfo() {
        if (mAutoTrackConfig == null) {
            return "";
        }
        String param = "";
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("appid", mAutoTrackConfig.appid);
            TrackerConfig config = Trackers.getInstance().getTrackerConfig();
            if (config != null) {
                jsonObject.put("uid", config.getUid());
            }
            if (mBehaviorMonitor != null) {
                PageModel pageModel = mBehaviorMonitor.getPageInfo();
                if (pageModel != null) {
                    jsonObject.put("page", pageModel.pageName);
                    jsonObject.put("time", String.valueOf(pageModel.startTime));
                } else {
                    jsonObject.put("page", "unknown");
                    jsonObject.put("time", String.valueOf(0));
                }
            } else {
                jsonObject.put("page", "unknown");
                jsonObject.put("time", String.valueOf(0));
            }
            param = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AutoTrackLogger.i("source_info : " + param);
        return paramBase64(param);
    }

    public String getXpath(View target) {
        if (!initFlag) {
            AutoTrackLogger.e("you should init AtuoTrack first!");
            return "";
        }
        return XPathFinder.getXpath(target);
    }

    /**
     * Synchronized, so concurrent calls run one at a time and only the first does the setup. A
     * null argument is ignored silently. Preferences are loaded before sendStartTrack so
     * first_install can be read and cleared. The monitor is created before startBehaviorMonitor
     * uses it. initFlag is set before the main-thread task may have run, so early heartbeats can
     * carry an empty user agent.
     */
    public synchronized void initAutoTrack(Context context, AutoTrackConfig autoTrackConfig) {
        if (context != null && autoTrackConfig != null) {
            if (this.initFlag) {
                AutoTrackLogger.w("You have initialized ikautotrack!");
                return;
            } else {
                this.mContext = context.getApplicationContext();
                this.mAutoTrackConfig = autoTrackConfig;
                AutoTrackLogger.i("init config : " + autoTrackConfig.toString());
                this.mSharedPreferences = this.mContext.getSharedPreferences("autotrack", Context.MODE_PRIVATE);
                this.isFirstInstall = this.mSharedPreferences.getBoolean("first_install", true);
                AutoTrackConstants.isDebug = this.mAutoTrackConfig.debuggable;
                mBehaviorMonitor = new NewBehaviorMonitorImpl();
                if (!ActivityHelper.getInstance().isBackground()) {
                    sendStartTrack();
                }
                startBehaviorMonitor();

                startBehaviorConfig();
                MainThreadUtils.runOnUiThread(() -> {
                    initUa(context);
                    startHeartBeat();
                });
                this.initFlag = true;
                return; }
        }
    }

    /**
     * Replaces the config even before initialization. After init, a uid that differs from the last
     * one seen sends a heartbeat without user agent or CPU fields and remembers the new uid.
     */
    public void refreshAutoTrackConfig(AutoTrackConfig connectionConfig) {
        this.mAutoTrackConfig = connectionConfig;
        AutoTrackLogger.i("refresh config : " + connectionConfig.toString());
        if (!this.initFlag && this.mContext != null) {
            this.initAutoTrack(this.mContext, this.mAutoTrackConfig);
        }

        if (this.initFlag) {
            String uid = "";
            TrackerConfig config = Trackers.getInstance().getTrackerConfig();

            if (config != null) {
                uid = config.getUid();
            }

            if (!TextUtils.equals(this.mUid, uid)) {
                TrackHeartBeat model = new TrackHeartBeat();
                model.time = String.valueOf(System.currentTimeMillis());
                String biz = TextUtils.isEmpty(this.mAutoTrackConfig.biz) ? "" : this.mAutoTrackConfig.biz;
                Trackers.getInstance().sendTrackData(model, biz, "app_heartbeat", "batch", true);
                this.mUid = uid;
            }

        }
    }

    /**
     * screen_name is the class's toString(), for example "class a.b.HomeFragment", and times are
     * "0". The event is sent under the id "app_view_screen_in". last_screen_name comes from the current
     * behavior page when there is one.
     */
    public void sendFragmentTrackData(Object obj) {
        // Nothing is sent before init. obj must be non-null, since its class gives the screen
        // name.
        if (!this.initFlag) {
            AutoTrackLogger.e("you should init AtuoTrack first!");
        } else {
            String biz = TextUtils.isEmpty(this.mAutoTrackConfig.biz) ? "" : this.mAutoTrackConfig.biz;
            TrackAppViewScreenIn model = new TrackAppViewScreenIn();
            model.screen_name = obj.getClass().toString();
            model.screen_time = "0";
            BehaviorModel behaviorModel = BehaviorInfoManager.getInstance().getCurBehaviorModel();
            // The last_screen fields stay unset when there is no current behavior model or page.
            if (behaviorModel != null) {
                PageModel pageModel = behaviorModel.pageModel;
                if (pageModel != null) {
                    model.last_screen_name = pageModel.pageName;
                    model.last_screen_time = "0";
                }
            }
            AutoTrackLogger.i(TAG, "sendFragmentTrackData:");
            Trackers.getInstance().sendTrackData(model, biz, "app_view_screen_in", "batch", true);
        }
    }

    /**
     * Called from the Timer thread, the Atom observer, the background listener and directly.
     * is64bit is "1" or "0", and biz falls back to "".
     */
    public void sendHeartBeat() {
        TrackHeartBeat model = new TrackHeartBeat();
        model.time = String.valueOf(System.currentTimeMillis());
        model.user_agent = userAgent;
        model.is64bit = CpuUtils.is64bitCPU() ? "1" : "0";
        String biz = TextUtils.isEmpty(mAutoTrackConfig.biz) ? "" : mAutoTrackConfig.biz;
        Trackers.getInstance().sendTrackData(model, biz, "app_heartbeat", "batch", true);
    }

    /**
     * Sends with the last flag true, the same as most built-in events.
     */
    public void sendTrackData(Object data, String biz, String eventID) {
        sendTrackData(data, biz, eventID, true);
    }

    public void sendTrackData(Object data, String biz, String eventID, boolean useAgent) {
        if (!initFlag) {
            AutoTrackLogger.e("you should init AtuoTrack first!");
        } else {
            Trackers.getInstance().sendTrackData(data, biz, eventID, "batch", useAgent);
        }
    }
}
