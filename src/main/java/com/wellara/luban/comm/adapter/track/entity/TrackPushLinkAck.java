/*
 * Serializable pair of uid and task id; both fields default to null.
 */
package com.wellara.luban.comm.adapter.track.entity;

import androidx.annotation.Keep;

import java.io.Serializable;

@Keep
public class TrackPushLinkAck implements Serializable {
    public String uid; //uid
    public String taskid; //唯一id
}
