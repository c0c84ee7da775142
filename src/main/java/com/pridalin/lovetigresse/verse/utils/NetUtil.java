package com.pridalin.lovetigresse.verse.utils;

import android.net.Uri;

public final class NetUtil {

    /** The network's APN kind ("wap", "net" or "wifi"), set by DeviceInfoHelper. */
    public static String netApn;

    /**
     * Content URI of the telephony provider's preferred-APN row.
     */
    public static final Uri PREFERRED_APN_URI = Uri.parse("content://telephony/carriers/preferapn");
    
    public static String startMarker = "start";
    
    public enum NetworkMode {
        NO_AVAILABLE_NETWORK,
        NET_WORK_OK,        
    }
}
