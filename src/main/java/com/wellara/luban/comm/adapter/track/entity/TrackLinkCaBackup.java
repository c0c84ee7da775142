/*
 * Plain serializable holder of four string metrics (cost, code, connection state, queued message
 * count), each starting as an empty string rather than null.
 */
package com.wellara.luban.comm.adapter.track.entity;

import androidx.annotation.Keep;

import java.io.Serializable;

@Keep
public class TrackLinkCaBackup implements Serializable {
    public String cost = ""; //连接耗时（ms）
    public String code = ""; //返回码
    public String conn_state = ""; //连接状态
    public String msg_count = ""; //待发送消息队列个数
}
