/*
 * Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads), which can't be had here:
 * AdapterStatus (the stand-in has no adapters).
 */
package com.google.android.gms.ads.initialization;

public interface AdapterStatus {
    enum State { NOT_READY, READY }

    String getDescription();

    State getInitializationState();

    /** Milliseconds the adapter took to initialize. */
    int getLatency();
}
