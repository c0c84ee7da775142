/*
 * Collects the common fields attached to every tracking event into an ordered string map. The
 * values come from the TrackerConfig held by Trackers, from device build data and from cached
 * network state. A single shared instance needs init with a Context; init stores that context once
 * and caches cv, uid, ua and osversion. The first getAtomMap call made with a context while
 * tracking is enabled reads the network type and registers a connectivity receiver. After that the
 * receiver refreshes the cached conn value, but only while tracking stays enabled. Each getAtomMap
 * call also adds a sequence number that counts up and restarts at 0 whenever the config's uid
 * differs from the last one seen.
 */
package com.quavatro.ingkee.tracker;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.quavatro.ingkee.atom.AtomManager;
import com.quavatro.ingkee.tracker.model.TrackerMd5Utils;
import com.quavatro.ingkee.tracker.utils.NetworkTypeUtils;
import com.quavatro.ingkee.tracker.utils.SystemInfoUtils;
import com.quavatro.ingkee.tracker.utils.TrackerLogger;

import app.web.ServiceUtils;

import java.util.LinkedHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class TrackerAtomManager {

    /**
     * The instance keeps a Context for the life of the process; the suppression silences the lint
     * warning about a static field holding a context.
     */
    @SuppressLint("StaticFieldLeak")
    private static final TrackerAtomManager sInstance = new TrackerAtomManager();

    private Context mContext;

    public static class TrackerAtomNetworkChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action != null) {

                if (!action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    return;
                }
                if (Trackers.getInstance().isEnable()) {
                    TrackerAtomManager.getInstance().refreshNetworkInfo();
                }
            }
        }
    }

    /**
     * aid is loaded from the config only while it is still empty. An empty aid from the config
     * therefore causes another load on the next getAtomMap call.
     */
    private String aid = "";
    private String cv = "";
    // 用户id
    private String uid = "";
    // 厂商+型号
    private String ua = "";

    public static TrackerAtomManager getInstance() {
        return sInstance;
    }

    /**
     * 移动网络类型
     */
    @Deprecated
    private String mobileNetworkType() {
        if (mContext == null) {
            return "UNKNOWN";
        }
        final TelephonyManager tm =
                (TelephonyManager)mContext.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return "TM==null";
        }
        try {
            // The permission is checked before reading the network type, because that read needs
            // phone-state permission. A check that throws also gives "UNKNOWN".
            int permissionRs = ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_PHONE_STATE);
            if (permissionRs != PackageManager.PERMISSION_GRANTED) {
                return "UNKNOWN";
            }
        } catch (Exception e) {
            return "UNKNOWN";
        }
        switch (tm.getNetworkType()) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_GPRS:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_UMTS:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "4G";
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                return "UNKNOWN";
            default:
                return "4G";
        }
    }


    /**
     * 获取wifi相关信息
     *
     * @return [0]=ssid md5编码, [1]=bssid
     */

    private String[] getWifiState() {
        // Every early exit returns a pair of empty strings, never null.
        String[] default_result = new String[]{"", ""};
        if (mContext == null) {
            return default_result;
        }

        /*
         vivo 6.0 需要检查定位权限
         vivo6.0 sdk是23，兼容22
       */
        if (SystemInfoUtils.isVivoRom() && (Build.VERSION.SDK_INT == 23 || Build.VERSION.SDK_INT == 22)) {
            try {
                // On these releases nothing is read while location permission still has to be
                // requested, and an exception during the check also gives the empty pair.
                if (SystemInfoUtils.needAskLocationPermissionVivo6(mContext)) {
                    return default_result;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return default_result;
            }
        }
        try {
            WifiManager wifiManager =
                    (WifiManager)mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // A null WifiManager, or any other failure, ends in the Throwable catch below and
            // yields the empty pair.
            WifiInfo connectionInfo = wifiManager.getConnectionInfo();
            if (connectionInfo == null) {
                return new String[]{"", ""};
            }
            String ssid = connectionInfo.getSSID();
            String bssid = connectionInfo.getBSSID();
            if (!TextUtils.isEmpty(ssid)) {
                // The SSID is hashed from its bytes in the platform default charset, including any
                // quotes the platform puts around the name.
                ssid = TrackerMd5Utils.encode(ssid.getBytes());
            } else {
                ssid = "";
            }
            // Colons are removed, so "aa:bb:cc:dd:ee:ff" becomes "aabbccddeeff". A BSSID with no
            // colon becomes "".
            if (!TextUtils.isEmpty(bssid) && bssid.contains(":")) {
                bssid = bssid.replaceAll(":", "");
            } else {
                bssid = "";
            }
            return new String[]{ssid, bssid};
        } catch (Throwable e) {
            TrackerLogger.e("getWifiState failed");
            return default_result;
        }
    }

    /**
     * Event counter for the current uid; getAtomMap sends it and then increments it.
     */
    private int seq = 0;
    private String icc = "";

    private String mtid = "";
    private String mtxid = "";

    /**
     * Cached network name, set only by refreshNetworkInfo.
     */
    private String conn = "";

    private String osversion = "";

    /**
     * Becomes true the first time network observation starts and is never reset, so the receiver
     * is registered at most once per process.
     */
    private final AtomicBoolean hasObserveNetworkChange = new AtomicBoolean(false);

    /**
     * Builds a new map on each call. Config fields go in first, then cached values, then seq, then
     * extras, so an extras key that matches a built-in key overwrites it. Because the method is
     * synchronized, the uid check and the seq increment happen for one caller at a time.
     */
    @SuppressLint("HardwareIds")
    public synchronized LinkedHashMap<String, String> getAtomMap() {
        LinkedHashMap<String, String> atom_map = new LinkedHashMap<>();

        // Write-Once
        if (mContext != null && Trackers.getInstance().isEnable()) {
            // If init has not run yet or tracking is disabled, the flag stays false and a later
            // call tries again.
            if (hasObserveNetworkChange.compareAndSet(false, true)) {
                refreshNetworkInfo();
                observeNetworkChange(mContext);
            }
        }

        TrackerConfig trackerConfig = Trackers.getInstance().getTrackerConfig();
        if (trackerConfig != null) {
            atom_map.put("cv", trackerConfig.getCv());
            atom_map.put("lc", trackerConfig.getLc());
            atom_map.put("uid", trackerConfig.getUid());
            atom_map.put("cc", trackerConfig.getCC());
            atom_map.put("evid", trackerConfig.getDevi());
            atom_map.put("smid", trackerConfig.getSmid());
            atom_map.put("oaid", trackerConfig.getOaid());
            atom_map.put("ndid", trackerConfig.getNdid());
            atom_map.put("msid", trackerConfig.getMsid());
            atom_map.put("meid", trackerConfig.getMeid());

            // The four ids are copied together and only while aid is empty. Once aid is non-empty,
            // later config changes to any of them are not picked up.
            if (mContext != null && TextUtils.isEmpty(aid)) {
                aid = trackerConfig.getAid();
                icc = trackerConfig.getIcc();
                mtid = trackerConfig.getMtId();
                mtxid = trackerConfig.getMtxId();
            }

        } else {
            atom_map.put("cv", "");
            atom_map.put("lc", "");
            atom_map.put("uid", "");
            atom_map.put("cc", "");
            atom_map.put("evid", "");
            atom_map.put("smid", "");
            atom_map.put("oaid", "");
            atom_map.put("ndid", "");
            atom_map.put("msid", "");
            atom_map.put("meid", "");
        }

        atom_map.put("source_info", trackerConfig != null ? trackerConfig.getSourceInfo() : "");
        atom_map.put("logid", trackerConfig != null ? trackerConfig.getLogId() : "");

        // icc and aid are sent only in their reverseAndEncode form, under the keys eicc and eaid.
        atom_map.put("eicc", ServiceUtils.reverseAndEncode(icc));
        atom_map.put("eaid", ServiceUtils.reverseAndEncode(aid));

        atom_map.put("ua", ua);
        atom_map.put("ik_appid", AtomManager.instance.model.ikAppId);
        atom_map.put("conn", conn);
        atom_map.put("osversion", osversion);
        atom_map.put("mtid", mtid);
        atom_map.put("mtxid", mtxid);

        // Example: three events for uid "a" send seq 0, 1 and 2. When the config switches to "b",
        // the next event sends 0 again. init caches the starting uid, so the first event causes no
        // reset unless the uid has already changed.
        String uid = getUid();
        if (!uid.equals(this.uid)) {
            seq = 0;
            TrackerLogger.i(String.format("TrackerAtomManager: uid更换 %s -> %s, seq重置为0", this.uid, uid));
            this.uid = uid;
        }

        // Post-increment sends the current value and then advances the counter, so the first event
        // of a uid sends "0".
        atom_map.put("seq", String.valueOf(seq++));

        if (trackerConfig != null && trackerConfig.getExtras() != null) {
            // The copy runs under the extras map's own monitor. A failure is logged, and the map
            // is returned with no extras or with only some of them.
            synchronized (trackerConfig.getExtras()) {
                try {
                    atom_map.putAll(trackerConfig.getExtras());
                } catch (Throwable e) {
                    TrackerLogger.e(String.format("TrackerAtomManager: 读取extras发生异常, e=%s", e));
                }
            }
        }

        return atom_map;
    }

    /**
     * Private, so sInstance is the only instance.
     */
    private TrackerAtomManager() {
    }

    /**
     * Called only from getAtomMap behind the once-only flag. Each call registers a new receiver
     * with the highest filter priority.
     */
    private void observeNetworkChange(Context mContext) {
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.setPriority(Integer.MAX_VALUE);
        mContext.registerReceiver(new TrackerAtomNetworkChangeReceiver(), intentFilter);
    }

    /**
     * Returns the cv cached at init, not the config's current value.
     */
    public String getCv() {
        return cv;
    }

    /**
     * Looks up the network type on every call, unlike the conn value cached for events.
     */
    public String getNetWorkName() {
        if (mContext != null) {
            return NetworkTypeUtils.getNetworkType(mContext);
        } else {
            return "unknown";
        }
    }

    @Deprecated
    public String getNetWorkType() {
        String netType = "UNKNOWN";
        if (mContext == null) {
            return netType;
        }
        ConnectivityManager connectivityManager =
                (ConnectivityManager)mContext.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager == null) {
            return "ConnectivityManager not found";
        }

        NetworkInfo nInfo = connectivityManager.getActiveNetworkInfo();

        if (nInfo == null || !nInfo.isConnected()) {
            return netType;
        }

        String name = nInfo.getTypeName();

        if (name.equalsIgnoreCase("WIFI")) {
            netType = "WIFI";
        } else if (name.equalsIgnoreCase("MOBILE")) {
            String proxyHost = Proxy.getDefaultHost();
            netType = TextUtils.isEmpty(proxyHost) ? (mobileNetworkType()) : "WAP";
        }

        return netType;
    }

    /**
     * Null from the config and a missing config both become "", so callers can compare the result
     * without null checks.
     */
    public String getUid() {
        TrackerConfig trackerConfig = Trackers.getInstance().getTrackerConfig();
        if (trackerConfig == null) {
            return "";
        }
        String uid = trackerConfig.getUid();
        return uid != null ? uid : "";
    }

    /**
     * Only the first call with a non-null context stores it; later calls only log. A first call
     * with null leaves the instance uninitialized, so a later call can still initialize it.
     */
    public void init(Context context) {
        final String logMsg;
        if (mContext != null) {
            logMsg = "TrackerAtomManager has been initialized";
        } else {
            mContext = context;
            TrackerConfig trackerConfig = Trackers.getInstance().getTrackerConfig();
            if (trackerConfig != null) {
                cv = trackerConfig.getCv();
                uid = trackerConfig.getUid();
            } else {
                cv = "";
                uid = "";
            }
            // Spaces are removed after joining, so "Acme" and " Phone 1" give "AcmePhone1".
            ua = (Build.MANUFACTURER + Build.MODEL).replace(" ", "");
            // For example, SDK level 33 gives "android_33".
            osversion = "android_" + Integer.toString(Build.VERSION.SDK_INT);
            logMsg = "TrackerAtomManager init";
        }
        TrackerLogger.i(logMsg);
    }

    public void refreshNetworkInfo() {
        // Nothing happens before init, so conn keeps its last value.
        if (mContext == null) {
            return;
        }
        conn = NetworkTypeUtils.getNetworkType(mContext);
    }
}
