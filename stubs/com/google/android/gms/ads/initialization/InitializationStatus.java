/*
 * Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads), which can't be had here:
 * InitializationStatus.
 */
package com.google.android.gms.ads.initialization;

import java.util.Map;

public interface InitializationStatus {
    /** Each ad adapter's status by its class name. */
    Map<String, AdapterStatus> getAdapterStatusMap();
}
