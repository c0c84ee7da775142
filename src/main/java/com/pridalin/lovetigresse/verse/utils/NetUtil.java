package com.pridalin.lovetigresse.verse.utils;

import android.net.Uri;

public final class NetUtil {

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
