/*
 * String constants for API endpoint paths, each starting with an uppercase _HOST segment instead
 * of a full URL. The private constructor leaves INSTANCE as the only instance.
 */
package com.pridalin.lovetigresse.verse.model;

/**
 * define all host api
 */
public final class HostConstant {

    /**
     * 客户端日志上报接口
     */
    public static final String CLIENT_LOG_UPLOAD = "Maidian_HOST/log/upload";


    /**
     * 日志上报域名
     */
    public static final String LOG_REPORT = "App_HOST/api/log/report";


    /**
     * 通用接口appid config信息
     */
    public static final String LONG_LINK_CONFIG = "Serviceik_HOST/time/getconfig";

    public static final HostConstant INSTANCE = new HostConstant();

    private HostConstant() {
    }
}
