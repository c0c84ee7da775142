/*
 * Holds the server list, mapped to JSON name "server", together with an md5 string. The clone is
 * deep, so the list and the entries in a copy can change without touching the original.
 */
package com.quavatro.ingkee.serviceinfo.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ServersModel implements Serializable, Cloneable {

    @SerializedName("md5")
    public String md5 = "";
    @SerializedName("server")
    public List<ServerModel> servers = new ArrayList<>();

    @Override
    public ServersModel clone() {
        ServersModel clone = new ServersModel();
        clone.md5 = md5;
        // A null source list gives a copy that keeps its fresh empty list rather than null.
        if (servers != null) {
            if (clone.servers == null) {
                clone.servers = new ArrayList<>();
            }
            for (ServerModel server : servers) {
                // Each entry is cloned, so the copy shares no ServerModel objects with the
                // original.
                clone.servers.add(server.clone());
            }
        }
        return clone;
    }

    @Override
    public String toString() {
        return "ServersModel{md5='" + md5 + '\'' + ", servers=" + servers + '}';
    }
}
