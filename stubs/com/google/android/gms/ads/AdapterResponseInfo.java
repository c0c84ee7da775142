/*
 * Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads), which can't be had here:
 * AdapterResponseInfo, a mediation adapter's answer (the stand-in has no adapters).
 */
package com.google.android.gms.ads;

public final class AdapterResponseInfo {
}
