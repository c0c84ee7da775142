/*
 * Serializable record of uid, task id, arrival status and cause; unlike the link records, its
 * fields default to null.
 */
package com.wellara.luban.comm.adapter.track.entity;

import androidx.annotation.Keep;

import java.io.Serializable;

@Keep
public class TrackPushLinkSyn implements Serializable {

    public String uid; //uid

    public String taskid; //唯一id

    public String stat; //走丢或者收到

    public String cause; //取消等其他情况原因
}
