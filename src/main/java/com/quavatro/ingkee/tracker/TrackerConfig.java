package com.quavatro.ingkee.tracker;

import java.util.HashMap;

import okhttp3.OkHttpClient;

/**
 * 自定义配置
 */
public interface TrackerConfig {

    /**
     * Supplies per-app settings and identifiers read by the tracker.
     */
    String getMdPath();

    boolean isDebuggable();

    OkHttpClient getOkHttpClient();

    String getBiz();

    String getAid();

    String getCv();

    String getUploadUrl();

    String getLc();

    /**
     * The atom map stores this value as returned, including null, while getUid in the manager
     * turns null into "".
     */
    String getUid();

    String getIcc();

    String getCC();

    String getDevi();

    long getExceptedSingleFileSize();

    /**
     * Read while locked on the returned map itself, so code that changes the map should lock on
     * the same instance.
     */
    HashMap<String, String> getExtras();

    int getRetryInterval();

    String getSmid();

    String getOaid();

    String getNdid();

    String getMsid();

    String getMeid();

    String getSourceInfo();

    String getLogId();

    String getMtId();

    String getMtxId();

}
