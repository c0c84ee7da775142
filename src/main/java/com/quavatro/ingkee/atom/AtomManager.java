/*
 * Gathers device, network and identity values into the one shared AtomModel held by the
 * process-wide instance, and notifies registered AtomCallback listeners as identifiers arrive or
 * change. A caller must set context first. After that, fetchPhoneIds fills each phone identifier
 * once, and refreshNetworkState re-derives the connection label and the Wi-Fi-based mtid/mtxid on
 * every call. Updater collects values from outside, and its apply copies the non-null ones into
 * the same model; it takes the model's monitor only for the uid/sid pair, so a uid change and its
 * listener calls happen together. addListener replays an smid and oaid the model already holds to
 * listeners that register late.
 */
package com.quavatro.ingkee.atom;

import android.Manifest.permission;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.telephony.PhoneStateListener;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.quavatro.ingkee.logger.IKLog;

import app.atom.id.base.util.AtomNetworkUtils;
import app.atom.id.base.util.WifiInfoGuard;
import app.atom.id.util.ByteEncoder;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;

/**
 * Atom Manager
 */
public class AtomManager {
    public static final String TAG = "AtomManager";

    /**
     * Receivers of identifier events. In this class onSmidAcquired and onOaidAcquired are called
     * from addListener when those values are already present. onUidUpdated is called from
     * Updater.apply when the uid changes.
     */
    public interface AtomCallback {
        /**
         * call when smid is acquired
         *
         * @param smid
         */
        public void onSmidAcquired(String smid);

        /**
         * call when oaid is acquired
         *
         * @param oaid
         */
        void onOaidAcquired(String oaid);

        /**
         * call when uid/sid is updated
         *
         * @param uid
         */
        void onUidUpdated(String uid);
    }

    /**
     * Eagerly created singleton that holds a Context field, hence the lint suppression. Every
     * Updater.apply writes into this instance's model.
     */
    @SuppressLint("StaticFieldLeak")
    public static final AtomManager instance = new AtomManager();

    /**
     * Shared store written by fetchPhoneIds, refreshNetworkState and Updater.apply. Of these
     * writes, only the uidSid swap in apply happens under the model's monitor.
     */
    public final AtomModel model = new AtomModel();

    /** The app's signing keys for SignInterceptor; requests go unsigned while either is empty. */
    public final Config config = new Config();

    public static class Config {
        public String accessKey;
        public String secretKey;
    }

    /**
     * Must be set before fetchPhoneIds or refreshNetworkState. While it is null, both methods log
     * and return without touching the model.
     */
    public Context context;

    /**
     * whether to obtain imsi, default value: true
     */
    public boolean imsiEnabled = true;
    /**
     * whether to obtain imei, default value: true
     */
    public boolean imeiEnabled = true;
    /**
     * whether to obtain wifi, default value: true
     */
    public boolean wifiEnabled = true;
    /**
     * whether to obtain icc, default value: true
     */
    public boolean iccEnabled = true;

    public boolean enabled = true;

    public boolean initialized;

    public SharedPreferences preferences;

    /**
     * Copy-on-write, so apply can iterate while other threads add listeners, without a
     * ConcurrentModificationException. Duplicates are kept, and apply skips null entries.
     */
    public final CopyOnWriteArrayList<AtomCallback> listeners = new CopyOnWriteArrayList<>();

    /**
     * Registers the callback, then at once replays smid and oaid if the model holds non-empty
     * values, so a listener added after they were acquired still receives them. The uid is not
     * replayed; only a later change reaches onUidUpdated.
     */
    public void addListener(AtomCallback callback) {
        listeners.add(callback);
        if (!TextUtils.isEmpty(model.smid))
            callback.onSmidAcquired(model.smid);
        if (!TextUtils.isEmpty(model.oaid))
            callback.onOaidAcquired(model.oaid);
    }

    /**
     * fetch imsi/imei/icc
     */
    public void fetchPhoneIds() {
        // Without a context no system service can be looked up, so nothing is fetched and the
        // model is left as it was.
        if (context == null) {
            IKLog.e(TAG, "ikatom has not been initialized!");
            return;
        }
        // Each identifier is queried only while its model field is empty, so a value found once is
        // kept on later calls. A failed or skipped lookup stores "" and is tried again on the next
        // call.
        if (TextUtils.isEmpty(model.imsi)) {
            String imsi = "";
            // When the flag is off or the API level is 29 or higher, the query is skipped and ""
            // is stored.
            if (imsiEnabled && Build.VERSION.SDK_INT < 29) {
                if (ContextCompat.checkSelfPermission(context, permission.READ_PHONE_STATE) != PERMISSION_GRANTED) {
                    IKLog.e(TAG, "can not get imsi, no read phone state permission");
                } else {
                    TelephonyManager telephonyManager = (TelephonyManager) context
                            .getSystemService(Context.TELEPHONY_SERVICE);
                    if (telephonyManager != null) {
                        try {
                            IKLog.d(TAG, "query imsi ...");
                            // Any exception, such as a SecurityException, is logged and leaves
                            // imsi as "". A null return is turned into "" just below.
                            imsi = telephonyManager.getSubscriberId();
                        } catch (Exception e) {
                            IKLog.e(TAG, "get IMSI Error");
                        }
                        if (imsi == null) {
                            imsi = "";
                        }
                    }
                }
            }
            model.imsi = imsi;
        }

        // Same pattern as imsi: the query needs imeiEnabled, an API level below 29 and
        // READ_PHONE_STATE.
        if (TextUtils.isEmpty(model.imei)) {
            String imei = "";
            if (imeiEnabled && Build.VERSION.SDK_INT < 29) {
                if (ContextCompat.checkSelfPermission(context, permission.READ_PHONE_STATE) != PERMISSION_GRANTED) {
                    IKLog.e(TAG, "can not get imei, no read phone state permission");
                } else {
                    TelephonyManager telephonyManager = (TelephonyManager) context
                            .getSystemService(Context.TELEPHONY_SERVICE);
                    if (telephonyManager != null) {
                        try {
                            IKLog.d(TAG, "query imei ...");
                            imei = telephonyManager.getDeviceId();
                        } catch (Exception e) {
                            IKLog.e(TAG, "get IMEI Error");
                        }
                        if (imei == null) {
                            imei = "";
                        }
                    }
                }
            }
            model.imei = imei;
        }

        // Same pattern again for the SIM serial, gated by iccEnabled.
        if (TextUtils.isEmpty(model.icc)) {
            String ic = "";
            if (iccEnabled && Build.VERSION.SDK_INT < 29) {
                if (ContextCompat.checkSelfPermission(context, permission.READ_PHONE_STATE) != PERMISSION_GRANTED) {
                    IKLog.e(TAG, "can not get icc, no read phone state permission");
                } else {
                    TelephonyManager telephonyManager = (TelephonyManager) context
                            .getSystemService(Context.TELEPHONY_SERVICE);
                    if (telephonyManager != null) {
                        try {
                            IKLog.d(TAG, "query icc");
                            ic = telephonyManager.getSimSerialNumber();
                        } catch (Exception e) {
                            IKLog.e(TAG, "get ICC Error");
                        }
                        if (ic == null) {
                            ic = "";
                        }
                    }
                }
            }
            model.icc = ic;
        }
    }

    /**
     * refresh net connection type and wifi info
     */
    public void refreshNetworkState() {
        if (context == null) {
            IKLog.w(TAG, "ikatom has not been initialized! can't refreshNetworkState");
            return;
        }

        // Stays "unknown" when a network is active but no transport check matches. That includes
        // the case where ACCESS_NETWORK_STATE is missing, because every check then counts as no
        // match.
        String net = "unknown";
        // With no active network the label is "no_network" and all transport checks are skipped.
        if (!AtomNetworkUtils.isNetworkActive(context)) {
            net = "no_network";
        } else {
            // Transports are tested in the order wifi, cellular, bluetooth, ethernet, and the
            // first match sets the label. Each test checks ACCESS_NETWORK_STATE again and builds
            // its own ConnectivityManager lookup.
            boolean viaWifi = false;
            if (ContextCompat.checkSelfPermission(context, permission.ACCESS_NETWORK_STATE) != PERMISSION_GRANTED) {
                IKLog.e("AtomNetworkUtils", "no access network state permission");
            } else {
                ConnectivityManager connectivityManager = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                if (connectivityManager != null) {
                    // Up to API 27 the legacy NetworkInfo type is used, and WiMAX also counts as
                    // wifi there. From API 28 the active network's transport capabilities decide.
                    if (Build.VERSION.SDK_INT <= 27) {
                        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                        if (networkInfo != null) {
                            int type = networkInfo.getType();
                            viaWifi = networkInfo.isConnected() && networkInfo.isAvailable()
                                    && (type == ConnectivityManager.TYPE_WIFI || type == ConnectivityManager.TYPE_WIMAX);
                        }
                    } else {
                        Network network = connectivityManager.getActiveNetwork();
                        if (network != null) {
                            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
                            viaWifi = capabilities != null
                                    && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
                        }
                    }
                }
            }

            if (viaWifi) {
                net = "wifi";
            } else {
                boolean viaCellular = false;
                if (ContextCompat.checkSelfPermission(context, permission.ACCESS_NETWORK_STATE) != PERMISSION_GRANTED) {
                    IKLog.e("AtomNetworkUtils", "no access network state permission");
                } else {
                    ConnectivityManager connectivityManager = (ConnectivityManager) context
                            .getSystemService(Context.CONNECTIVITY_SERVICE);
                    if (connectivityManager != null) {
                        if (Build.VERSION.SDK_INT <= 27) {
                            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                            if (networkInfo != null) {
                                int type = networkInfo.getType();
                                viaCellular = networkInfo.isConnected() && networkInfo.isAvailable()
                                        && type == ConnectivityManager.TYPE_MOBILE;
                            }
                        } else {
                            Network network = connectivityManager.getActiveNetwork();
                            if (network != null) {
                                NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
                                viaCellular = capabilities != null
                                        && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
                            }
                        }
                    }
                }

                // A cellular connection is refined into a generation label taken from the radio
                // type.
                if (viaCellular) {
                    // Without READ_PHONE_STATE it stays unknown and the result is "mobile".
                    int connectType = TelephonyManager.NETWORK_TYPE_UNKNOWN;
                    if (ContextCompat.checkSelfPermission(context, permission.READ_PHONE_STATE) != PERMISSION_GRANTED) {
                        IKLog.e("AtomNetworkUtils", "no read phone state permission");
                    } else {
                        TelephonyManager telephonyManager = (TelephonyManager) context
                                .getSystemService(Context.TELEPHONY_SERVICE);
                        if (telephonyManager != null) {
                            // getNetworkType is tried first. A 0 result (unknown) falls back to
                            // getDataNetworkType on API 24 and up, then to the subtype of the
                            // active NetworkInfo, so the first non-zero answer wins.
                            connectType = telephonyManager.getNetworkType();
                            if (connectType == 0 && Build.VERSION.SDK_INT >= 24) {
                                connectType = telephonyManager.getDataNetworkType();
                            }
                            if (connectType == 0) {
                                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                                if (connectivityManager != null) {
                                    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                                    if (networkInfo != null) {
                                        connectType = networkInfo.getSubtype();
                                    }
                                }
                            }
                        }
                    }

                    // Maps the radio type to a label; for example, NETWORK_TYPE_UMTS gives "3G"
                    // and NETWORK_TYPE_GPRS gives "2G". Unknown or unlisted types give "mobile".
                    switch (connectType) {
                        case TelephonyManager.NETWORK_TYPE_EDGE: // 2.5G
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                        case TelephonyManager.NETWORK_TYPE_CDMA:
                        case TelephonyManager.NETWORK_TYPE_IDEN:
                        case TelephonyManager.NETWORK_TYPE_1xRTT:
                            net = "2G";
                            break;
                        case TelephonyManager.NETWORK_TYPE_HSPA: // 3G
                        case TelephonyManager.NETWORK_TYPE_HSDPA: // 3.5G
                        case TelephonyManager.NETWORK_TYPE_HSUPA:
                        case TelephonyManager.NETWORK_TYPE_EVDO_0: // 3G
                        case TelephonyManager.NETWORK_TYPE_EVDO_A: // 3G
                        case TelephonyManager.NETWORK_TYPE_EVDO_B: // 3G
                        case TelephonyManager.NETWORK_TYPE_UMTS: // 3G
                        case TelephonyManager.NETWORK_TYPE_EHRPD: // 3.5G
                        case TelephonyManager.NETWORK_TYPE_HSPAP:
                            net = "3G";
                            break;
                        case TelephonyManager.NETWORK_TYPE_LTE: {
                            // LTE may be reported for a 5G connection, so check further
                            boolean isNr;
                            int sdk = Build.VERSION.SDK_INT;
                            if (sdk >= 30) {
                                int displayType;
                                if (sdk >= 30) {
                                    // compareAndSet lets just one caller register the display-info
                                    // listener while the shared flag is set. If registration
                                    // throws, the flag is reset so a later call can try again.
                                    // displayType is then read from
                                    // AtomNetworkUtils.displayNetworkType.
                                    AtomicBoolean listening = AtomNetworkUtils.listening;
                                    if (listening.compareAndSet(false, true)) {
                                        TelephonyManager telephonyManager = (TelephonyManager) context
                                                .getSystemService(Context.TELEPHONY_SERVICE);
                                        // Without a TelephonyManager the flag is released so a
                                        // later call can register, and the display type is treated
                                        // as 0.
                                        if (telephonyManager == null) {
                                            listening.compareAndSet(true, false);
                                            displayType = 0;
                                        } else {
                                            try {
                                                telephonyManager.listen(new AtomNetworkUtils.DisplayInfoListener(), PhoneStateListener.LISTEN_DISPLAY_INFO_CHANGED);
                                            } catch (Throwable e) {
                                                AtomNetworkUtils.listening.compareAndSet(true, false);
                                                e.printStackTrace();
                                            }
                                            displayType = AtomNetworkUtils.displayNetworkType;
                                        }
                                    } else {
                                        displayType = AtomNetworkUtils.displayNetworkType;
                                    }
                                } else {
                                    displayType = AtomNetworkUtils.displayNetworkType;
                                }
                                // Display types 3, 4 or 5 count as 5G; otherwise isNR gets the
                                // final say.
                                isNr = displayType == 3 || displayType == 4 || displayType == 5
                                        || AtomNetworkUtils.isNR(context);
                            } else {
                                // Below API 30 only isNR decides between "5G" and "4G".
                                isNr = AtomNetworkUtils.isNR(context);
                            }
                            if (isNr) {
                                net = "5G";
                            } else {
                                net = "4G";
                            }
                            break;
                        }
                        // The literal 20 is the platform's NR radio type, so any radio that
                        // reports it is labelled "5G" without further checks.
                        case 20: // NETWORK_TYPE_NR
                            net = "5G";
                            break;
                        case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                        default:
                            net = "mobile";
                            break;
                    }
                } else {
                    boolean viaBluetooth = false;
                    if (ContextCompat.checkSelfPermission(context, permission.ACCESS_NETWORK_STATE) != PERMISSION_GRANTED) {
                        IKLog.e("AtomNetworkUtils", "no access network state permission");
                    } else {
                        ConnectivityManager connectivityManager = (ConnectivityManager) context
                                .getSystemService(Context.CONNECTIVITY_SERVICE);
                        if (connectivityManager != null) {
                            if (Build.VERSION.SDK_INT <= 27) {
                                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                                if (networkInfo != null) {
                                    int type = networkInfo.getType();
                                    viaBluetooth = networkInfo.isConnected() && networkInfo.isAvailable()
                                            && type == ConnectivityManager.TYPE_BLUETOOTH;
                                }
                            } else {
                                Network network = connectivityManager.getActiveNetwork();
                                if (network != null) {
                                    NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
                                    viaBluetooth = capabilities != null
                                            && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH);
                                }
                            }
                        }
                    }

                    if (viaBluetooth) {
                        net = "bluetooth";
                    } else {
                        boolean viaEthernet = false;
                        if (ContextCompat.checkSelfPermission(context, permission.ACCESS_NETWORK_STATE) != PERMISSION_GRANTED) {
                            IKLog.e("AtomNetworkUtils", "no access network state permission");
                        } else {
                            ConnectivityManager connectivityManager = (ConnectivityManager) context
                                    .getSystemService(Context.CONNECTIVITY_SERVICE);
                            if (connectivityManager != null) {
                                if (Build.VERSION.SDK_INT <= 27) {
                                    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                                    if (networkInfo != null) {
                                        int type = networkInfo.getType();
                                        viaEthernet = networkInfo.isConnected() && networkInfo.isAvailable()
                                                && type == ConnectivityManager.TYPE_ETHERNET;
                                    }
                                } else {
                                    Network network = connectivityManager.getActiveNetwork();
                                    if (network != null) {
                                        NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
                                        viaEthernet = capabilities != null
                                                && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
                                    }
                                }
                            }
                        }

                        if (viaEthernet) {
                            net = "ethernet";
                        }
                    }
                }
            }
        }

        // Written on every call that gets past the context check, so connType reflects the latest
        // pass.
        model.connType = net;

        // This pair of empty strings is what mtid and mtxid get when Wi-Fi is disabled, blocked,
        // or unreadable, so an earlier value is overwritten with "".
        String[] mtid_mtxid = new String[]{"", ""};
        boolean isWifiEnable = wifiEnabled;
        if (isWifiEnable && context != null) {
            try {
                // WifiInfoGuard can veto Wi-Fi reads. If it reports blocked, or throws, no Wi-Fi
                // info is queried.
                if (WifiInfoGuard.isBlocked(context)) {
                    isWifiEnable = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                isWifiEnable = false;
            }
        }
        if (isWifiEnable && context != null) {
            try {
                WifiManager wifiManager = (WifiManager) context
                        .getSystemService(Context.WIFI_SERVICE);
                if (wifiManager != null) {
                    WifiInfo wifiInfo;
                    wifiInfo = wifiManager.getConnectionInfo();
                    if (wifiInfo != null) {
                        IKLog.d(TAG, "query wifi info");

                        // ssid
                        String ssid = wifiInfo.getSSID();
                        // mac address(the mac address of wifi gateway device)
                        String bssid = wifiInfo.getBSSID();

                        // mtid is the MD5 digest of the SSID's bytes in the platform default
                        // charset, encoded by ByteEncoder. An empty SSID leaves it "", and a
                        // digest failure sets it to null.
                        String ssidEx = "";
                        if (!TextUtils.isEmpty(ssid)) {
                            byte[] ssidBytes = ssid.getBytes();
                            try {
                                MessageDigest instance = MessageDigest.getInstance("MD5");
                                instance.update(ssidBytes);
                                ssidEx = ByteEncoder.encode(instance.digest());
                            } catch (Exception e) {
                                e.printStackTrace();
                                ssidEx = null;
                            }
                        }

                        // mtxid is the BSSID with every colon removed, so "a1:b2" becomes "a1b2".
                        // A BSSID that is empty or has no colon is replaced by "".
                        if (!TextUtils.isEmpty(bssid) && bssid.contains(":")) {
                            bssid = bssid.replaceAll(":", "");
                        } else {
                            bssid = "";
                        }

                        mtid_mtxid = new String[]{ssidEx, bssid};
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        if (mtid_mtxid.length >= 2) {
            model.mtid = mtid_mtxid[0];
            model.mtxid = mtid_mtxid[1];
        }
    }

    /**
     * whether the string is not null, not blank and not all zeros
     *
     * @param value the string to be checked
     * @return true when the string is not null, not blank and not all zeros
     */
    public final boolean isNotAllZeros(String value) {
        if (value == null) {
            return false;
        }
        String trim = value.trim();
        int size = trim.length();
        if (size <= 0) {
            return false;
        }
        // Works on the trimmed string and returns true at the first character that is not '0'. So
        // " 000 " gives false, while "0a0" gives true when it reaches 'a'.
        for (int i = 0; i < size; i++) {
            char c = trim.charAt(i);
            if (c != '0') {
                return true;
            }
        }
        return false;
    }

    /**
     * Callers set the public fields, plus setUidSid, and then call apply. apply copies each
     * non-null value into the shared model; a null field leaves the existing model value
     * unchanged.
     */
    public static class Updater {
        public String imsi;
        public String imei;
        public String icc;
        public String evid;
        public String osVersion;
        public String smid;
        public String oaid;
        public String atid;
        public String ongd;
        public final Map<String, String> extraParams = new HashMap<>();
        public String[] uidSid;

        /**
         * Stores the pair for apply to use. Either element may be null, and the method returns
         * this so calls can be chained.
         */
        public Updater setUidSid(String uid, String sid) {
            uidSid = new String[]{uid, sid};
            return this;
        }

        public void apply() {
            final AtomManager atomManager = AtomManager.instance;
            final String[] uidSid = this.uidSid;
            // The pair replaces model.uidSid as a whole under the model's monitor. Listeners run
            // only when the uid differs: null→"42" or "42"→"43" triggers them, but "42"→"42" or a
            // change of sid alone does not. Callbacks run while the monitor is held.
            if (uidSid != null && uidSid.length == 2) {
                synchronized (atomManager.model) {
                    String oldUid = atomManager.model.uidSid[0];
                    String newUid = uidSid[0];
                    atomManager.model.uidSid = uidSid;
                    if ((oldUid != null && !oldUid.equals(newUid)) ||
                            (oldUid == null && newUid != null)) {
                        for (AtomCallback callback : atomManager.listeners) {
                            if (callback != null) {
                                callback.onUidUpdated(uidSid[0]);
                            }
                        }
                    }
                    IKLog.d(TAG, "set uid: " + atomManager.model.uidSid[0]);
                    IKLog.d(TAG, "set sid: " + atomManager.model.uidSid[1]);
                }
            }
            // The remaining fields are copied without locking and only when non-null, so an empty
            // string does overwrite a model value but null never clears one.
            if (evid != null) {
                atomManager.model.evid = evid;
            }
            if (smid != null) {
                atomManager.model.smid = smid;
                IKLog.i(TAG, "set smid: " + atomManager.model.smid);
            }
            if (imsi != null) {
                atomManager.model.cpu = imsi;
            }
            if (imei != null) {
                atomManager.model.ram = imei;
            }
            if (icc != null) {
                atomManager.model.sourceInfo = icc;
            }
            if (osVersion != null) {
                atomManager.model.proto = osVersion;
            }
            if (oaid != null) {
                atomManager.model.oaid = oaid;
                IKLog.i(TAG, "set oaid: " + atomManager.model.oaid);
            }
            if (atid != null) {
                atomManager.model.atid = atid;
            }
            if (ongd != null) {
                atomManager.model.ongd = ongd;
            }
            // Extra entries are merged into the model's map. Existing keys are overwritten, and no
            // key is ever removed.
            if (extraParams != null && !extraParams.isEmpty()) {
                atomManager.model.extraParams.putAll(extraParams);
                IKLog.i(TAG, "put exParams: " + extraParams.toString());
            }
        }
    }
}
