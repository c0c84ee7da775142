/*
 * Serializable record of a round-trip delay sample with location and network quality fields; every
 * field is a string that starts empty, so unset values read as empty rather than null.
 */
package com.wellara.luban.comm.adapter.track.entity;

import androidx.annotation.Keep;

import java.io.Serializable;

@Keep
public class TrackLinkCaConnRtt implements Serializable {
    public String rtt = ""; //连接延时（ms）
    public String coutry = ""; //国家
    public String provience = ""; //省份
    public String city = ""; //城市
    public String net_status = ""; //网络状态（2g/3g/4g/wifi）
    public String net_score = ""; //网络强度
    public String stability_score = ""; //网络稳定性
    public String wait_score = ""; //网络等待情况
}
