/*
 * Serializable record of an unsubscribe attempt with the same six fields as the subscribe record,
 * all defaulting to empty strings.
 */
package com.wellara.luban.comm.adapter.track.entity;

import androidx.annotation.Keep;

import java.io.Serializable;

@Keep
public class TrackLinkCaUnsubscribe implements Serializable {
    public String stat = ""; //是否成功
    public String host = ""; //服务器地址
    public String port = ""; //端口
    public String cost = ""; //耗时（ms）
    public String cause = ""; //失败原因
    public String conn_state = ""; //连接状态

}
