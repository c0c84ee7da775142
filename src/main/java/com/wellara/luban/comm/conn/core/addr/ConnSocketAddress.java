/*
 * Value type for a connection endpoint: an ip string and port plus a createTime stamp, with Gson
 * names fixed by SerializedName. Equality and hashing use only the class, ip and port, so two
 * instances that differ just in createTime are equal.
 */
package com.wellara.luban.comm.conn.core.addr;

import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

/**
 * 连接地址
 */
@Keep
public class ConnSocketAddress {

  /**
   * Has an empty ip and port 0, so isValidAddress rejects it. DEFAULT_UPDATE_TIME is a
   * compile-time constant, so its later declaration still gives createTime 0 here.
   */
  public static final ConnSocketAddress emptyAddress = new ConnSocketAddress("", 0);

  @SerializedName("ip")
  public String ip;

  @SerializedName("port")
  public int port;

  @SerializedName("createTime")
  public final long createTime;

  public ConnSocketAddress(@NonNull String ip, int port) {
    this(ip, port, DEFAULT_UPDATE_TIME);
  }

  public ConnSocketAddress(@NonNull String ip, int port, long createTime) {
    this.ip = ip;
    this.port = port;
    this.createTime = createTime;
  }

  public static final long DEFAULT_UPDATE_TIME = 0;

  /**
   * False for null, an empty ip, or a port of 0 or below; no upper port bound is checked.
   */
  public static boolean isValidAddress(ConnSocketAddress socketAddress) {
    return socketAddress != null
        && !TextUtils.isEmpty(socketAddress.ip)
        && socketAddress.port > 0;
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (this == o) {
      return true;
    }

    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    ConnSocketAddress address = (ConnSocketAddress) o;

    return port == address.port && Objects.equals(ip, address.ip);
  }

  @Override
  public int hashCode() {
    // The simple class name prefix keeps subclasses with the same ip and port apart, matching the
    // exact-class check in equals. Since ip and port are public and mutable, changing them changes
    // the hash.
    return (getClass().getSimpleName() + ip + ':' + port).hashCode();
  }

  @Override
  public String toString() {
    return ip + ':' + port + ':' + createTime;
  }
}
