/*
 * Serializable record of a protocol packet that failed to parse: address, command, sequence
 * number, protocol version, server rescode and body length, with cause, connection state and
 * network scores; fields start as empty strings.
 */
package com.wellara.luban.comm.adapter.track.entity;

import androidx.annotation.Keep;

import java.io.Serializable;

@Keep
public class TrackLinkCaParseFail implements Serializable {
    public String host = ""; //服务器地址
    public String port = ""; //端口
    public String cmd = ""; //协议类型
    public String seq = ""; //协议序号
    public String version = ""; //协议版本
    public String rescode = ""; //服务器返回的rescode
    public String body_len = ""; //协议包body长度
    public String cause = ""; //失败原因
    public String conn_state = ""; //连接状态
    public String net_status = ""; //网络类型(2g/3g/4g/wifi..)
    public String net_score = "";
    public String stability_score = ""; //网络稳定性
    public String wait_score = ""; //网络等待情况
}
