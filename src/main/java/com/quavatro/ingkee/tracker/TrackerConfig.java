/*
 * Lets a host app supply tracking settings by overriding only the values it needs. Each default
 * passes the implementing object itself to a static helper, so a default value can depend on other
 * values of the same config. TrackerAtomManager reads the id getters, getSourceInfo, getLogId and
 * getExtras to build the map attached to every event.
 */
package com.quavatro.ingkee.tracker;

import app.tracker.TrackerConfigDefaults;

import java.util.HashMap;

import okhttp3.OkHttpClient;

/**
 * 自定义配置; every getter but getUploadUrl falls back to TrackerConfigDefaults.
 */
public interface TrackerConfig {

    default String getMdPath() {
        return TrackerConfigDefaults.getMdPath(this);
    }

    default boolean isDebuggable() {
        return TrackerConfigDefaults.isDebuggable(this);
    }

    default OkHttpClient getOkHttpClient() {
        return TrackerConfigDefaults.getOkHttpClient(this);
    }

    default String getBiz() {
        return TrackerConfigDefaults.getBiz(this);
    }

    /**
     * TrackerAtomManager reads this only while its cached aid is empty, and reads icc, mtid and
     * mtxid at the same moment.
     */
    default String getAid() {
        return TrackerConfigDefaults.getAid(this);
    }

    default String getCv() {
        return TrackerConfigDefaults.getCv(this);
    }

    /**
     * Because this is the only abstract method, a lambda that returns the upload URL is a complete
     * TrackerConfig.
     */
    String getUploadUrl();

    default String getLc() {
        return TrackerConfigDefaults.getLc(this);
    }

    /**
     * The atom map's sequence counter restarts at 0 each time this returns a value different from
     * the previous call.
     */
    default String getUid() {
        return TrackerConfigDefaults.getUid(this);
    }

    default String getIcc() {
        return TrackerConfigDefaults.getIcc(this);
    }

    default String getCC() {
        return TrackerConfigDefaults.getCC(this);
    }

    default String getDevi() {
        return TrackerConfigDefaults.getDevi(this);
    }

    default long getExceptedSingleFileSize() {
        return TrackerConfigDefaults.getExceptedSingleFileSize(this);
    }

    /**
     * TrackerAtomManager locks the returned map while copying all of its entries into every event,
     * and those keys override built-in fields of the same name. Code that changes this map should
     * lock the same object.
     */
    default HashMap<String, String> getExtras() {
        return TrackerConfigDefaults.getExtras(this);
    }

    default int getRetryInterval() {
        return TrackerConfigDefaults.getRetryInterval(this);
    }

    default String getSmid() {
        return TrackerConfigDefaults.getSmid(this);
    }

    default String getOaid() {
        return TrackerConfigDefaults.getOaid(this);
    }

    default String getNdid() {
        return TrackerConfigDefaults.getNdid(this);
    }

    default String getMsid() {
        return TrackerConfigDefaults.getMsid(this);
    }

    default String getMeid() {
        return TrackerConfigDefaults.getMeid(this);
    }

    default String getSourceInfo() {
        return TrackerConfigDefaults.getSourceInfo(this);
    }

    default String getLogId() {
        return TrackerConfigDefaults.getLogId(this);
    }

    default String getMtId() {
        return TrackerConfigDefaults.getMtId(this);
    }

    default String getMtxId() {
        return TrackerConfigDefaults.getMtxId(this);
    }

}
