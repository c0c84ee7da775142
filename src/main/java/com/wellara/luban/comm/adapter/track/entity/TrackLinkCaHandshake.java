/*
 * Serializable record of a handshake attempt: success flag, host and port, cost, cause, connection
 * state, address refresh time and network scores, all defaulting to empty strings.
 */
package com.wellara.luban.comm.adapter.track.entity;

import androidx.annotation.Keep;

import java.io.Serializable;

@Keep
public class TrackLinkCaHandshake implements Serializable {
    public String stat = ""; //是否成功
    public String host = ""; //服务器地址
    public String port = ""; //端口
    public String cost = ""; //连接耗时（ms）
    public String cause = ""; //失败原因
    public String conn_state = ""; //连接状态
    public String address_refresh_time = ""; //使用的IP地址拉取的时间
    public String net_status = ""; //网络类型(2g/3g/4g/wifi..)
    public String net_score = ""; //网络强度
    public String stability_score = ""; //网络稳定性
    public String wait_score = ""; //网络等待情况

}
