/*
 * Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads), which can't be had here:
 * ResponseInfo, the answer to one ad load.
 */
package com.google.android.gms.ads;

public final class ResponseInfo {
    private final String responseId;

    public ResponseInfo(String responseId) {
        this.responseId = responseId;
    }

    public String getResponseId() {
        return responseId;
    }

    /** The mediation adapter that loaded the ad: none here. */
    public AdapterResponseInfo getLoadedAdapterResponseInfo() {
        return null;
    }
}
