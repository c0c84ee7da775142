package com.quavatro.ingkee.network.quality.track;

/**
 * The "moni_network" event: a batch of NetworkLogModel JSON and when it started and ended.
 */
public class TrackMoniNetwork {
    public String start_time;
    public String end_time;
    public String net_infos;
}
