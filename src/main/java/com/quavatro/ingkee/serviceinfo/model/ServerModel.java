/*
 * Holds one server entry, a url and a key, both mapped to JSON under those names and starting as
 * empty strings. Copies come from clone, equality compares both fields, and the hash uses only the
 * key, so equal entries always hash alike.
 */
package com.quavatro.ingkee.serviceinfo.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ServerModel implements Serializable, Cloneable {

    @SerializedName("url")
    public String url = "";
    @SerializedName("key")
    public String key = "";

    @Override
    public ServerModel clone() {
        try {
            // Object.clone copies both fields as they are, and the copy shares the same immutable
            // String values.
            return (ServerModel) super.clone();
        } catch (CloneNotSupportedException e) {
            // Fallback that builds the copy by hand with the same two fields.
            ServerModel model = new ServerModel();
            model.key = key;
            model.url = url;
            return model;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o != null && this.getClass() == o.getClass()) {
            ServerModel that = (ServerModel)o;
            if (this.url != null) {
                if (!this.url.equals(that.url)) {
                    return false;
                }
            } else if (that.url != null) {
                return false;
            }

            if (this.key != null) {
                if (!this.key.equals(that.key)) {
                    return false;
                }
            } else if (that.key != null) {
                return false;
            }

            return true;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Hashing only the key still fits equals. For example, two entries with key "k" but
        // different urls share a hash and are not equal.
        return this.key != null ? this.key.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "ServerModel{url='" + url + '\'' + ", key='" + key + '\'' + '}';
    }
}
