/*
 * Gson-serializable payload for reporting ping results in a batch: a list of Info records, one per
 * host and IP, each carrying its cost plus net status and score fields written under their
 * SerializedName keys.
 */
package com.pridalin.ikdnsoptimize.adapter.track;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * IP批量埋点方案
 */
public class TrackPingResult implements Serializable {

    public List<Info> infos;

    public TrackPingResult() {
        // Starts with an empty list so callers can add records without a null check.
        infos = new ArrayList<>();
    }

    public static class Info implements Serializable {
        public String host;
        public String ip;
        public String cost;

        @SerializedName("net_status")
        public String netStatus;
        /**
         * delayScore is written under the JSON key net_score, so its JSON name differs from the
         * field name.
         */
        @SerializedName("net_score")
        public String delayScore;
        @SerializedName("stability_score")
        public String stabilityScore;
        @SerializedName("wait_score")
        public String waitScore;

        /**
         * Only host, ip and cost are set here; the status and score fields stay empty strings
         * until assigned.
         */
        public Info(String host, String ip, String cost) {
            this.host = "";
            this.ip = "";
            this.cost = "";
            this.netStatus = "";
            this.delayScore = "";
            this.stabilityScore = "";
            this.waitScore = "";
            this.host = host;
            this.ip = ip;
            this.cost = cost;
        }
    }
}
