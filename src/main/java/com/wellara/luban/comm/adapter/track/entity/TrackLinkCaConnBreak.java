/*
 * Serializable record of a connection break: server host and port, cause, connection states and
 * network quality scores, all strings that start empty rather than null.
 */
package com.wellara.luban.comm.adapter.track.entity;

import androidx.annotation.Keep;

import java.io.Serializable;

@Keep
public class TrackLinkCaConnBreak implements Serializable {
    public String host = ""; //服务器地址
    public String port = ""; //端口
    public String conn = ""; //连接状态
    public String cause = ""; //断开原因
    public String conn_state = ""; //连接状态
    public String net_status = ""; //网络类型(2g/3g/4g/wifi..)
    public String net_score = "";
    public String stability_score = ""; //网络稳定性
    public String wait_score = ""; //网络等待情况
}
