/*
 * Sets up APM monitoring when the application is created and forwards user login to the APM core.
 * onAppCreate builds an ApmSettings value with the behavior and startup plugins switched off and
 * the SLA, diagnosis and lag plugins added. It then publishes IKApm init data and, only when that
 * publish succeeds, sets up the database, main-looper hooks, logging, preferences, domain hosts,
 * network state, activity-lifecycle tracking and the plugin registry, and starts the plugins.
 * ApmUserDataAccessor supplies the user id that the settings carry.
 */
package app.analytics;

import android.app.Application;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.MessageQueue;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import com.galleza.common.apm.apmcore.IKApm;
import com.galleza.common.apm.apmcore.base.plugin.BasePlugin;
import com.galleza.common.apm.apmcore.baseplugins.crash.CrashPlugin;
import com.galleza.common.apm.apmcore.baseplugins.startup.StartupPlugin;
import com.galleza.common.apm.apmcore.commonabnormal.CommonAbnormalManager;
import com.galleza.common.apm.apmcore.managers.ApmLogPrinterManager;
import com.galleza.common.apm.apmcore.managers.AppLifecycleManager;
import com.galleza.common.apm.apmcore.managers.DomainManager;
import com.galleza.common.apm.apmcore.managers.MainThreadMsgDetector;
import com.galleza.common.apm.apmcore.managers.NetworkStateManager;
import com.galleza.common.apm.apmcore.model.reportnetwork.ApmReportData;
import com.galleza.common.apm.apmcore.utils.AndroidHandlerUtilsKt;
import com.galleza.common.apm.apmcore.utils.TimeUtilsKt;
import com.quavatro.ingkee.logger.IKLog;
import com.pridalin.lovetigresse.verse.components.NetComponent;

import app.apm.util.ApmUtils;
import app.monitor.core.AppLifecycleTask;
import app.monitor.core.NetworkTypeCallback;
import app.diagnosis.DiagnosisPlugin;
import app.lag.LagPlugin;
import app.sla.SlaPlugin;

import apm.core.config.ApmConfigPlugin;
import apm.core.config.ApmSettings;
import apm.core.config.AppDataAccessor;
import apm.cache.database.ApmDatabase;
import apm.anr.AnrPlugin;
import apm.behavior.BehaviorPlugin;

import com.pridalin.lovetigresse.common.UserManager;

import kotlin.jvm.internal.Intrinsics;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.OkHttpClient;

import kotlin.collections.EmptyList;
import kotlin.collections.EmptySet;

/**
 * 初始化 APM 监控
 */
public final class ApmInitializer extends ComponentLifecycle {

    /**
     * Shared singleton; the class has no instance fields, so everything it sets up lives in the
     * APM singletons it writes to.
     */
    public static final ApmInitializer INSTANCE = new ApmInitializer();

    @Override
    public void onAppCreate( Application application) {
        Intrinsics.checkNotNullParameter(application, "application");
        super.onAppCreate(application);

        OkHttpClient  okHttpClient   = NetComponent.okHttpClient;
        // Throws NullPointerException if the network component has not created its client yet, so
        // NetComponent must be set up before this runs.
        Intrinsics.checkNotNull(okHttpClient);

        ApmUserDataAccessor dataAccessor   = new ApmUserDataAccessor();
        EmptyList     launcherActivities   = EmptyList.INSTANCE;
        Intrinsics.checkNotNullParameter("kisses", "appName");
        Intrinsics.checkNotNullParameter(dataAccessor, "appDataAccessor");
        Intrinsics.checkNotNullParameter(launcherActivities, "launcherActivities");
        // Positional arguments, in the order the copy calls below use: app name "kisses", not a
        // test environment, the accessor, no launcher activities, no session,
        // crash/startup/ANR/behavior plugins all on, no extra plugins, no forced socket
        // connection.
        ApmSettings   baseSettings   = new ApmSettings("kisses", false, dataAccessor, launcherActivities, null, true, true, true, true, EmptySet.INSTANCE, false);
        Intrinsics.checkNotNullParameter(baseSettings, "<this>");
        // 关闭行为插件
        ApmSettings settings = baseSettings.enableBehaviorPlugin
                ? baseSettings.copy(baseSettings.appName, baseSettings.isTestEnv, baseSettings.appDataAccessor, baseSettings.launcherActivities, baseSettings.appSession, baseSettings.enableCrashPlugin, baseSettings.enableStartupPlugin, baseSettings.enableAnrPlugin, false, baseSettings.otherPlugins, baseSettings.forceSocketConn)
                : baseSettings;
        Intrinsics.checkNotNullParameter(settings, "<this>");
        // 关闭启动插件
        ApmSettings settings1 = settings.enableStartupPlugin
                ? settings.copy(settings.appName, settings.isTestEnv, settings.appDataAccessor, settings.launcherActivities, settings.appSession, settings.enableCrashPlugin, false, settings.enableAnrPlugin, settings.enableBehaviorPlugin, settings.otherPlugins, settings.forceSocketConn)
                : settings;
        // Each extra plugin goes through ApmUtils.withPlugin in turn, and the otherPlugins of the
        // result is what the registration loop below walks.
        ApmSettings   settings2   = ApmUtils.withPlugin(ApmUtils.withPlugin(ApmUtils.withPlugin(settings1, (BasePlugin) new SlaPlugin()), (BasePlugin) new DiagnosisPlugin()), (BasePlugin) new LagPlugin());
        Intrinsics.checkNotNullParameter(settings2, "<this>");

        Intrinsics.checkNotNullParameter(application, "application");
        Intrinsics.checkNotNullParameter(okHttpClient, "okHttpClient");
        IKApm ikApm = IKApm.INSTANCE;
        Intrinsics.checkNotNullParameter(application, "application");
        Intrinsics.checkNotNullParameter(okHttpClient, "okHttpClient");
        Intrinsics.checkNotNullParameter(settings2, "settings");
        // One wall-clock reading feeds both the raw and the formatted time so they match;
        // uptimeMillis is taken separately as a monotonic start point.
        long currentTimeMillis  = System.currentTimeMillis();

        // The settings carry no app session, so this stays null and no socket messenger is
        // attached further down (the long-connection SDK that it would need is not in the app).
        String appSession =null;
        IKApm.InitData  initData   = new IKApm.InitData(application, okHttpClient, settings2.appName, ApmUtils.getAppVersionName(application), settings2.isTestEnv, settings2.appDataAccessor, currentTimeMillis, TimeUtilsKt.formatDateTime(currentTimeMillis), SystemClock.uptimeMillis(),  appSession);
        // Only the call that moves initDataRef from null runs the setup; any later call finds it
        // set and returns without registering hooks or plugins a second time.
        if (IKApm.state.initDataRef.compareAndSet(null, initData)) {
            ApmDatabase database = ApmDatabase.INSTANCE;
            boolean isTestEnv = settings2.isTestEnv;
            // The helper is created lazily under the database object's lock, so concurrent callers
            // end up sharing a single helper.
            synchronized (database) {
                Intrinsics.checkNotNullParameter(application, "context");
                if ( ApmDatabase.helper == null) {
                    ApmDatabase.helper = new ApmDatabase.ApmDbHelper(application, isTestEnv);
                }
            }
            // The looper's current printer is recorded before setMessageLogging replaces it with
            // the detector; swapping the two steps would record the detector itself.
            MainThreadMsgDetector msgDetector = MainThreadMsgDetector.INSTANCE;
            ((AtomicReference) MainThreadMsgDetector.originMainHandlerPrinter.getValue()).set(msgDetector.findOriginPrinter(AndroidHandlerUtilsKt.getMainLooper()));
            AndroidHandlerUtilsKt.getMainLooper().setMessageLogging(msgDetector);
            Looper mainLooper = AndroidHandlerUtilsKt.getMainLooper();
            MessageQueue messageQueue;
            // Looper.getQueue() exists from API 23; older releases need the private mQueue field
            // read by reflection.
            if (Build.VERSION.SDK_INT >= 23) {
                messageQueue = mainLooper.getQueue();
            } else {
                // 低版本通过反射读取 mQueue
                try {
                    Field[] declaredFields = Looper.class.getDeclaredFields();
                    Intrinsics.checkNotNullExpressionValue(declaredFields, "clazz.declaredFields");
                    Field[] fieldArr       = declaredFields;
                    Field mainQueueField = null;
                    int length       = fieldArr.length;
                    int index           = 0;
                    // Linear search by field name; it stops at the first match.
                    while (true) {
                        if (index >= length) {
                            break;
                        }
                        Field field       = fieldArr[index];
                        if (Intrinsics.areEqual(field.getName(), "mQueue")) {
                            mainQueueField = field;
                            break;
                        }
                        index++;
                    }
                    // Thrown into the catch below, which logs it and leaves the queue null.
                    if (mainQueueField == null) {
                        throw new IllegalStateException("didn't find mQueue field".toString());
                    }
                    mainQueueField.setAccessible(true);
                    Object obj       = mainQueueField.get(mainLooper);
                    // A value of another type is turned into null so the cast on the next line
                    // cannot throw.
                    if (!(obj instanceof MessageQueue)) {
                        obj = null;
                    }
                    messageQueue = (MessageQueue) obj;
                } catch (Throwable throwable) {
                    IKLog.e("APM", Intrinsics.stringPlus("获取MessageQueue失败: ", throwable.getMessage()), new Object[0]);
                    messageQueue = null;
                }
            }
            // Without a queue the detector still receives message logging but gets no idle
            // callbacks.
            if (messageQueue != null) {
                messageQueue.addIdleHandler((MessageQueue.IdleHandler) msgDetector);
            }

            ApmLogPrinterManager logPrinterManager=ApmLogPrinterManager.INSTANCE;
            // Set up before the first logApm call below.
            logPrinterManager.init(application);
            ikApm.logApm(settings2.isTestEnv ? "开始初始化测试环境APM" : "开始初始化正式环境APM", false);
            // Separate preference files keep test and release values apart; mode 0 is private.
            IKApm.sharedPreferences =  application.getSharedPreferences(settings2.isTestEnv ? "APM_TEST" : "APM_RELEASE", 0);

            boolean isTestEnv2 = settings2.isTestEnv;
            Boolean previousTestEnv = (Boolean) DomainManager.getTestEnvRef().get();
            DomainManager.getTestEnvRef().set(isTestEnv2);
            // Hosts are refreshed only when the environment changed: a previous value of true
            // against false now triggers updateHosts, while an equal value skips it.
            if (!Intrinsics.areEqual(previousTestEnv, isTestEnv2)) {
                DomainManager.INSTANCE.updateHosts();
            }
            Intrinsics.checkNotNullParameter(application, "context");
            AtomicReference<NetworkStateManager.NetworkType> networkTypeRef ;
            NetworkStateManager.NetworkType networkType ;
            // Without the permission, the type stays NoPermission and no network callback is
            // registered.
            if (ContextCompat.checkSelfPermission(application, "android.permission.ACCESS_NETWORK_STATE") == PackageManager.PERMISSION_GRANTED) {
                 ConnectivityManager connectivityManager = ContextCompat.getSystemService(application, ConnectivityManager.class);
                 NetworkStateManager.connectivityManager.set(connectivityManager);

                 TelephonyManager phoneManger = ContextCompat.getSystemService(application, TelephonyManager.class);
                 NetworkStateManager.telephonyManager.set(phoneManger);
                 networkTypeRef = NetworkStateManager.networkType;
                 // Starts as NoInternet until the registered callback reports the real type; below
                 // API 24 no callback is registered and this value stays.
                 networkType =    NetworkStateManager.NetworkType.NoInternet;
                 networkTypeRef.set(networkType);
                if (Build.VERSION.SDK_INT >= 24 && connectivityManager != null) {
                    connectivityManager.registerDefaultNetworkCallback(new NetworkTypeCallback(application, phoneManger));
                }
            } else {
                networkTypeRef = NetworkStateManager.networkType;
                networkType = NetworkStateManager.NetworkType.NoPermission;
                networkTypeRef.set(networkType);
            }

            AppLifecycleManager lifecycleManager = AppLifecycleManager.INSTANCE;
            Objects.requireNonNull(lifecycleManager);
            Intrinsics.checkNotNullParameter(application, "application");
            // Registered before the lifecycle task is posted, so callbacks are already in place
            // when that task runs.
            application.registerActivityLifecycleCallbacks(lifecycleManager);
            ((Handler) AndroidHandlerUtilsKt.mainHandler.getValue()).post(new AppLifecycleTask(lifecycleManager));

            ikApm.getSocketMessengerRef().set(null);
            // Keyed by plugin class, so each class has one instance; otherPlugins are added last
            // and replace a built-in of the same class. With the settings above, this map holds
            // CrashPlugin, AnrPlugin and the three added plugins.
            HashMap pluginMap = new HashMap<>();
            if (settings2.enableCrashPlugin) {
                pluginMap.put(CrashPlugin.class, new CrashPlugin());
            }
            if (settings2.enableStartupPlugin) {
                pluginMap.put(StartupPlugin.class, new StartupPlugin(settings2.launcherActivities));
            }
            if (settings2.enableAnrPlugin) {
                pluginMap.put(AnrPlugin.class, new AnrPlugin());
            }
            if (settings2.enableBehaviorPlugin) {
                pluginMap.put(BehaviorPlugin.class, new BehaviorPlugin(false, 1));
            }
            for (BasePlugin basePlugin : settings2.otherPlugins) {
                pluginMap.put(basePlugin.getClass(), basePlugin);
            }
            // The shared registry is cleared and refilled as a whole, so it holds exactly this
            // map's plugins.
            ConcurrentHashMap  concurrentHashMap       = IKApm.plugins;
            concurrentHashMap.clear();
            concurrentHashMap.putAll(pluginMap);
            for (Map.Entry entry : (Set<Map.Entry>) concurrentHashMap.entrySet()) {
                BasePlugin plugin = (BasePlugin) entry.getValue();
                Objects.requireNonNull(plugin);
                Intrinsics.checkNotNullParameter(application, "application");
                // The NotInit-to-Inited compare-and-set makes init run once per plugin instance,
                // even if that instance is reached again.
                if (plugin.state.compareAndSet(BasePlugin.PluginState.NotInit, BasePlugin.PluginState.Inited)) {
                    plugin.init(application);
                }
            }
            // Runs only after every plugin in the registry has had init called.
            ikApm.startPlugins(true);
            // An "INIT" report is recorded with the OnlySave strategy.
            CommonAbnormalManager.INSTANCE.handleAbnormal(new ApmReportData("INIT"), null, CommonAbnormalManager.AbnormalDealStrategy.OnlySave);
        }
    }

    /**
     * Forwards the login to IKApm with no check that onAppCreate ran first.
     */
    @Override
    public void onLogin(long uid)  {
        super.onLogin(uid);
        IKApm.INSTANCE.onUserLogin(false);
    }

    /**
     * Supplies only the user id; extra params and device id are null.
     */
    public static final class ApmUserDataAccessor implements AppDataAccessor {

        @Override
        public  Map<String, String> getExtraParams() {
            return null;
        }

        @Override
        public  Long getUserId() {
            // The int uid is widened to long and boxed, whatever its value, with no check.
            return (long) UserManager.getUserInfo().uid;
        }

        @Override
        public  String getDeviceId() {
            return null;
        }
    }



}
