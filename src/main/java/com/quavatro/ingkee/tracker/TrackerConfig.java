package com.quavatro.ingkee.tracker;

import app.tracker.TrackerConfigDefaultsKt;

import java.util.HashMap;

import okhttp3.OkHttpClient;

/**
 * 自定义配置; every getter but getUploadUrl falls back to TrackerConfigDefaultsKt.
 */
public interface TrackerConfig {

    /**
     * Supplies per-app settings and identifiers read by the tracker.
     */
    default String getMdPath() {
        return TrackerConfigDefaultsKt.$default$getMdPath(this);
    }

    default boolean isDebuggable() {
        return TrackerConfigDefaultsKt.$default$isDebuggable(this);
    }

    default OkHttpClient getOkHttpClient() {
        return TrackerConfigDefaultsKt.$default$getOkHttpClient(this);
    }

    default String getBiz() {
        return TrackerConfigDefaultsKt.$default$getBiz(this);
    }

    default String getAid() {
        return TrackerConfigDefaultsKt.$default$getAid(this);
    }

    default String getCv() {
        return TrackerConfigDefaultsKt.$default$getCv(this);
    }

    String getUploadUrl();

    default String getLc() {
        return TrackerConfigDefaultsKt.$default$getLc(this);
    }

    /**
     * The atom map stores this value as returned, including null, while getUid in the manager
     * turns null into "".
     */
    default String getUid() {
        return TrackerConfigDefaultsKt.$default$getUid(this);
    }

    default String getIcc() {
        return TrackerConfigDefaultsKt.$default$getIcc(this);
    }

    default String getCC() {
        return TrackerConfigDefaultsKt.$default$getCC(this);
    }

    default String getDevi() {
        return TrackerConfigDefaultsKt.$default$getDevi(this);
    }

    default long getExceptedSingleFileSize() {
        return TrackerConfigDefaultsKt.$default$getExceptedSingleFileSize(this);
    }

    /**
     * Read while locked on the returned map itself, so code that changes the map should lock on
     * the same instance.
     */
    default HashMap<String, String> getExtras() {
        return TrackerConfigDefaultsKt.$default$getExtras(this);
    }

    default int getRetryInterval() {
        return TrackerConfigDefaultsKt.$default$getRetryInterval(this);
    }

    default String getSmid() {
        return TrackerConfigDefaultsKt.$default$getSmid(this);
    }

    default String getOaid() {
        return TrackerConfigDefaultsKt.$default$getOaid(this);
    }

    default String getNdid() {
        return TrackerConfigDefaultsKt.$default$getNdid(this);
    }

    default String getMsid() {
        return TrackerConfigDefaultsKt.$default$getMsid(this);
    }

    default String getMeid() {
        return TrackerConfigDefaultsKt.$default$getMeid(this);
    }

    default String getSourceInfo() {
        return TrackerConfigDefaultsKt.$default$getSourceInfo(this);
    }

    default String getLogId() {
        return TrackerConfigDefaultsKt.$default$getLogId(this);
    }

    default String getMtId() {
        return TrackerConfigDefaultsKt.$default$getMtId(this);
    }

    default String getMtxId() {
        return TrackerConfigDefaultsKt.$default$getMtxId(this);
    }

}
