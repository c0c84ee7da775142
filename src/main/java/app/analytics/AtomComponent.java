/*
 * Sets up the AtomManager identity singleton when the app is created. It binds the application
 * context and the atom_sp preferences, then fills the device and app fields of AtomManager.model
 * from Build and AtomMeta. On the main thread it then reads android_id, registers a connectivity
 * receiver, configures the Shuzilm Main client, and either reuses the cached smid and oaid or
 * polls for them with timers. Afterwards it adds an AtomInitCallback listener, applies an
 * AtomManager.Updater with user and phone fields, and starts the install referrer connection.
 * onLogin and onLogout only refresh the user info held by KsAtomManager.
 */
package app.analytics;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;

import cn.shuzilm.core.Main;

import com.android.installreferrer.api.InstallReferrerClient;
import com.quavatro.ingkee.atom.AtomManager;
import com.quavatro.ingkee.atom.AtomModel;
import com.quavatro.ingkee.atom.meta.AppIdMeta;
import com.quavatro.ingkee.autotrack.AutoTrackManager;
import com.quavatro.ingkee.logger.IKLog;
import com.pridalin.core.manager.InstallReferrerManager;
import com.pridalin.lovetigresse.common.UserManager;
import com.pridalin.lovetigresse.verse.manager.KsAtomManager;
import com.pridalin.lovetigresse.verse.model.PhoneInfoConfig;

import app.appsflyer.AppsFlyerHelper;
import app.atom.id.ConnectivityReceiver;
import app.atom.id.OaidTask;
import app.atom.id.SmidTask;
import app.channel.AtomMeta;
import app.device.info.DeviceInfoHelper;
import app.text.StringBuilderUtils;
import app.web.ServiceUtils;

import kotlin.jvm.internal.Intrinsics;

import java.util.Objects;
import java.util.Timer;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds no state of its own; every value it sets goes into AtomManager.instance, AtomMeta.instance
 * or KsAtomManager.
 */
public final class AtomComponent extends ComponentLifecycle {
    /**
     * The whole identity setup is guarded by atomManager.context: if it is already set, only a
     * warning is logged. The listener registration, the Updater write and the install referrer
     * connection after the outer else still run on every call.
     */
    @Override
    public void onAppCreate(Application application) {
        Intrinsics.checkNotNullParameter(application, "application");
        super.onAppCreate(application);
        AtomManager atomManager = AtomManager.instance;
        if (atomManager.context != null) {
            IKLog.w("AtomManager", "you had been initialized ikatom before.", new Object[0]);
        } else {
            if (atomManager.context != null) {
                IKLog.w("AtomManager", "you had been initialized ikatom before.", new Object[0]);
            } else {
                IKLog.i("AtomManager", "initAtomWithoutSzlm", new Object[0]);
                // An Application is neither an Activity nor a Service, so the first test is true
                // here and the application itself becomes the context; getApplicationContext is
                // only consulted for those two types.
                Context applicationContext = (!((Object) application instanceof Activity) && !((Object) application instanceof Service) || (applicationContext = application.getApplicationContext()) == null) ? application : applicationContext;
                atomManager.context = applicationContext;
                // Mode 0 is Context.MODE_PRIVATE; the smid and oaid caches read further down come
                // from this same atom_sp file.
                atomManager.preferences = applicationContext.getSharedPreferences("atom_sp", 0);
                AtomModel atomModel = atomManager.model;
                String str = "";
                try {
                    // Manufacturer and model are joined with no separator and spaces are removed,
                    // e.g. "Acme" and "X 1" give "AcmeX1"; if this throws, userAgent stays empty.
                    str = (Build.MANUFACTURER + Build.MODEL).replace(" ", "");
                } catch (Exception unused) {
                    IKLog.e("AtomManager", "getUa Error", new Object[0]);
                }
                atomModel.userAgent = str;
                // For example, SDK_INT 30 gives osVersion "android_30".
                atomManager.model.osVersion = StringBuilderUtils.newBuilder("android_").append(Integer.toString(Build.VERSION.SDK_INT)).toString();
                atomManager.model.devName = Build.MANUFACTURER;
                AtomManager.Updater updater = new AtomManager.Updater();
                // atid and ongd are both derived from the string "0" and upper-cased, and each is
                // set only when the encoded result is non-empty.
                String reverseAndEncode = ServiceUtils.reverseAndEncode(String.valueOf(0));
                if (!TextUtils.isEmpty(reverseAndEncode)) {
                    updater.atid = reverseAndEncode.toUpperCase();
                }
                String reverseAndEncode2 = ServiceUtils.reverseAndEncode(String.valueOf(0));
                if (!TextUtils.isEmpty(reverseAndEncode2)) {
                    updater.ongd = reverseAndEncode2.toUpperCase();
                }
                updater.apply();
                // Double-checked lazy creation of the shared AtomMeta, locked on AppIdMeta.class,
                // so other code creating AtomMeta.instance must use the same lock.
                if (AtomMeta.instance == null) {
                    synchronized (AppIdMeta.class) {
                        if (AtomMeta.instance == null) {
                            AtomMeta.instance = AtomMeta.fromContext(applicationContext);
                        }
                    }
                }
                AtomMeta atomMeta = AtomMeta.instance;
                String str2 = atomMeta.appId;
                String str3 = atomMeta.cv;
                String str4 = atomMeta.channelCode;
                String str5 = atomMeta.lc;
                String str6 = atomMeta.appToken;
                String str7 = atomMeta.eidPrefix;
                // Missing metadata falls back to defaults: empty appId, cv and token, channel code
                // GF10000 and lc 3000000000000000. Empty values are not written, so the model
                // keeps what it held; channelCode feeds countryCode and lc feeds languageCode.
                if (str2 == null) {
                    str2 = "";
                }
                if (str3 == null) {
                    str3 = "";
                }
                if (str4 == null) {
                    str4 = "GF10000";
                }
                if (str5 == null) {
                    str5 = "3000000000000000";
                }
                if (str6 == null) {
                    str6 = "";
                }
                if (!TextUtils.isEmpty(str6)) {
                    atomManager.model.appToken = str6;
                }
                if (!TextUtils.isEmpty(str2)) {
                    atomManager.model.ikAppId = str2;
                }
                if (!TextUtils.isEmpty(str3)) {
                    atomManager.model.clientVersion = str3;
                }
                if (!TextUtils.isEmpty(str4)) {
                    atomManager.model.countryCode = str4;
                }
                if (!TextUtils.isEmpty(str5)) {
                    atomManager.model.languageCode = str5;
                }
            }
            if (!TextUtils.isEmpty("")) {
                atomManager.model.countryCode = "";
            }
            // Both checks throw rather than return, so onAppCreate must be called on the main
            // looper and after the context is bound.
            Context context = atomManager.context;
            if (context == null) {
                throw new IllegalStateException("ikatom need initialize first!");
            }
            if (Looper.getMainLooper() != Looper.myLooper()) {
                throw new IllegalStateException("Smid SDK must init in main thread!!");
            }
            // The initialized flag lets the smid and oaid setup below run once per AtomManager
            // even if this point is reached again.
            if (!atomManager.initialized) {
                atomManager.initialized = true;
                IKLog.i("AtomManager", "initSmidAndOaid", new Object[0]);
                AtomModel atomModel2 = atomManager.model;
                String string;
                // When AtomManager.enabled is false, eaid is empty and android_id is never read.
                if (!atomManager.enabled) {
                    string = "";
                } else {
                    IKLog.d("AtomManager", "query aid", new Object[0]);
                    string = Settings.Secure.getString(atomManager.context.getContentResolver(), "android_id");
                }
                atomModel2.eaid = string;
                atomManager.fetchPhoneIds();
                atomManager.refreshNetworkState();
                IntentFilter intentFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
                intentFilter.setPriority(Integer.MAX_VALUE);
                ConnectivityReceiver connectivityReceiver = new ConnectivityReceiver();
                // Registered on the application context bound above, so the receiver is tied to
                // the process rather than to an activity.
                atomManager.context.registerReceiver(connectivityReceiver, intentFilter);
                // Cached ids are read before the SDK starts; the empty default stands for nothing
                // cached.
                String smid = atomManager.preferences.getString("smid", "");
                String string2 = atomManager.preferences.getString("oaid", "");
                Main.init(context, "YOUR_SHUZILM_PUBLIC_KEY");
                // The optional ik_szlm_proxy string resource overrides the SDK url; setConfig
                // returning 0 is logged as "success", and any other return code is logged as is.
                String stringResource = ServiceUtils.getStringResource(context, "ik_szlm_proxy");
                if (!TextUtils.isEmpty(stringResource)) {
                    int config = Main.setConfig("url", stringResource);
                    IKLog.i("AtomManager", String.format("shuzilm use proxy: %s, result=%s", stringResource, config == 0 ? "success" : Integer.valueOf(config)), new Object[0]);
                }
                Main.setConfig("cdlmt", "1");
                Main.setConfig("pkglist", "1");
                // A null countryCode is passed to SmidTask as an empty string.
                String str8 = atomManager.model.countryCode;
                if (str8 == null) {
                    str8 = "";
                }
                // smid is fetched when isNotAllZeros rejects the cached value; otherwise the
                // cached value is used directly. oaid is fetched only when its cache is empty.
                boolean z = !atomManager.isNotAllZeros(smid);
                boolean isEmpty = TextUtils.isEmpty(string2);
                if (z) {
                    // The task runs at once and then every 10000 ms (10 s), and it receives its
                    // own Timer instance.
                    Timer timer = new Timer();
                    timer.schedule(new SmidTask(atomManager, context, str8, timer), 0L, 10000L);
                } else {
                    IKLog.i("AtomManager", StringBuilderUtils.concat("got smid from cache: ", smid), new Object[0]);
                    // The cached smid is applied through an Updater and passed to each non-null
                    // listener. AtomInitCallback is only added after this block, so it is not
                    // among the listeners notified here.
                    Objects.requireNonNull(AtomManager.instance);
                    AtomManager.Updater updater2 = new AtomManager.Updater();
                    updater2.smid = smid;
                    updater2.apply();
                    CopyOnWriteArrayList<AtomManager.AtomCallback> copyOnWriteArrayList = atomManager.listeners;
                    if (copyOnWriteArrayList != null) {
                        for (AtomManager.AtomCallback atomCallback : copyOnWriteArrayList) {
                            if (atomCallback != null) {
                                atomCallback.onSmidAcquired(smid);
                            }
                        }
                    }
                }
                if (isEmpty) {
                    Timer timer2 = new Timer();
                    timer2.schedule(new OaidTask(atomManager, context, timer2), 0L, 10000L);
                } else {
                    // Mirrors the cached-smid path: the cached oaid is applied through an Updater
                    // and passed to the listeners registered so far.
                    IKLog.i("AtomManager", StringBuilderUtils.concat("got oaid from cache: ", string2), new Object[0]);
                    Objects.requireNonNull(AtomManager.instance);
                    AtomManager.Updater updater3 = new AtomManager.Updater();
                    updater3.oaid = string2;
                    updater3.apply();
                    CopyOnWriteArrayList<AtomManager.AtomCallback> copyOnWriteArrayList2 = atomManager.listeners;
                    if (copyOnWriteArrayList2 != null) {
                        for (AtomManager.AtomCallback atomCallback2 : copyOnWriteArrayList2) {
                            if (atomCallback2 != null) {
                                atomCallback2.onOaidAcquired(string2);
                            }
                        }
                    }
                }
            }
        }
        // From here on the code runs on every call, including when AtomManager was already set up.
        DeviceInfoHelper.refreshPhoneInfo();
        AtomManager.instance.addListener(new AtomInitCallback());
        Objects.requireNonNull(KsAtomManager.getInstance());
        long currentTimeMillis = System.currentTimeMillis();
        // A second Updater carries the uid and sessionId from UserManager, several PhoneInfoConfig
        // values, the auto-track source info and the AppsFlyer id, with osVersion fixed to "8".
        AtomManager.Updater updater4 = new AtomManager.Updater();
        updater4.setUidSid(String.valueOf(UserManager.getUserInfo().uid), UserManager.getUserInfo().sessionId);
        updater4.evid = PhoneInfoConfig.devi;
        updater4.imsi = PhoneInfoConfig.cpuInfoWithoutUrlEncode;
        updater4.imei = String.valueOf(PhoneInfoConfig.totalMemorySize);
        updater4.icc = AutoTrackManager.getInstance().getSourceInfo();
        updater4.osVersion = "8";
        AppsFlyerHelper appsFlyerHelper = AppsFlyerHelper.INSTANCE;
        Context context3 = ServiceUtils.appContext;
        Intrinsics.checkNotNullExpressionValue(context3, "getAppContext()");
        String appFlyerId = AppsFlyerHelper.getAppFlyerId(context3);
        // A null AppsFlyer id is sent as an empty string, so the appsflyer_id extra param is
        // always present.
        if (appFlyerId == null) {
            appFlyerId = "";
        }
        updater4.extraParams.put("appsflyer_id", appFlyerId);
        updater4.apply();
        // The logged cost covers only building and applying updater4, not the AtomManager setup
        // above.
        long currentTimeMillis2 = System.currentTimeMillis();
        IKLog.d("KsAtomManager", "Init AtomInfo cost time: " + (currentTimeMillis2 - currentTimeMillis) + "ms", new Object[0]);
        InstallReferrerCallback installReferrerCallback = new InstallReferrerCallback();
        Intrinsics.checkNotNullParameter(application, "context");
        Intrinsics.checkNotNullParameter(installReferrerCallback, "installReferrerListener");
        // The referrer result only reaches InstallReferrerCallback, which logs it.
        InstallReferrerManager.INSTANCE.startConnection(application, installReferrerCallback);
    }

    @Override
    public void onLogin(long j) {
        super.onLogin(j);
        KsAtomManager.getInstance().refreshUserInfo();
        IKLog.i("ComponentsLifeCycle", "uid=" + UserManager.getUserInfo().uid + "  sessionId=" + UserManager.getUserInfo().sessionId, new Object[0]);
    }

    /**
     * ComponentRegistry.logout calls this after clearing loggedIn and resetting the session, so
     * refreshUserInfo sees the cleared session.
     */
    @Override
    public void onLogout(long j) {
        super.onLogout(j);
        KsAtomManager.getInstance().refreshUserInfo();
    }
}
