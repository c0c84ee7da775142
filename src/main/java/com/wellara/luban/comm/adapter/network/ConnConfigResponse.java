/*
 * Holds the connection-configuration reply as Gson decodes it from JSON. Gson matches each
 * @SerializedName key to its field, so several Java names differ from their keys. For example,
 * uaconnect_timeout is read into connect_timeout. Serializable lets an instance be written out as
 * a whole.
 */
package com.wellara.luban.comm.adapter.network;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

@Keep
public class ConnConfigResponse implements Serializable {
    @SerializedName("dm_error")
    public int dm_error;
    @SerializedName("error_msg")
    public String error_msg;
    /**
     * Renaming a field keeps the mapping; editing the annotation string changes which JSON key is
     * read.
     */
    @SerializedName("uaconnect_timeout")
    public int connect_timeout;
    @SerializedName("heartbeat_interval")
    public int heartbeat_interval;
    @SerializedName("handshake_timeout")
    public int handshake_timeout;
    @SerializedName("ua_login_timeout")
    public int login_timeout;
    @SerializedName("subscribe_timeout")
    public int subscribe_timeout;
    @SerializedName("sa_backup_connect_timeout")
    public int backup_connect_timeout;
    @SerializedName("sa_backup_readtimeout")
    public int backup_read_timeout;
    /**
     * Gson leaves object fields null when their key is absent, and int and long fields stay 0.
     */
    @SerializedName("single_ips")
    public ArrayList<String> single_ips;
    /**
     * Each element is decoded from a JSON object whose keys are matched to the LinkAddress field
     * names.
     */
    @SerializedName("link_ipv6s")
    public ArrayList<LinkAddress> link_ipv6s;
    @SerializedName("qos_ack_interval")
    public long qos_ack_interval;
    @SerializedName("qos_cache_timeout")
    public long qos_cache_timeout;
    @SerializedName("link_session")
    public int link_session;
    @SerializedName("single_backup_uri")
    public String[] single_backup_uri;

    @Override
    public String toString() {
        // Arrays.toString prints the array's elements, or "null" if it is null, where plain
        // concatenation would print only the array's type and hash.
        return "ConnConfigResponse{" +
                "dm_error=" + dm_error +
                ", error_msg='" + error_msg + '\'' +
                ", connect_timeout=" + connect_timeout +
                ", heartbeat_interval=" + heartbeat_interval +
                ", handshake_timeout=" + handshake_timeout +
                ", login_timeout=" + login_timeout +
                ", subscribe_timeout=" + subscribe_timeout +
                ", backup_connect_timeout=" + backup_connect_timeout +
                ", backup_read_timeout=" + backup_read_timeout +
                ", single_ips=" + single_ips +
                ", link_session=" + link_session +
                ", single_backup_uri=" + Arrays.toString(single_backup_uri) +
                '}';
    }

    @Keep
    public static class LinkAddress {
        public String ipv6;
        public String port;

        @Override
        public String toString() {
            return "LinkAddress{" +
                    "ip=" + ipv6 +
                    "', port='" + port + '\'' +
                    '}';
        }
    }
}
