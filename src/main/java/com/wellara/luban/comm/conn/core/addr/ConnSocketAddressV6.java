/*
 * IPv6 form of ConnSocketAddress; equality still needs the exact class, ip and port, and only
 * toString differs.
 */
package com.wellara.luban.comm.conn.core.addr;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Objects;

@Keep
public class ConnSocketAddressV6 extends ConnSocketAddress {

  public ConnSocketAddressV6(@NonNull String ip, int port, long createTime) {
    super(ip, port, createTime);
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (this == o) {
      return true;
    }

    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    ConnSocketAddress address = (ConnSocketAddressV6) o;

    return port == address.port && Objects.equals(ip, address.ip);
  }

  @Override
  public String toString() {
    // Brackets the ip so its colons don't run into the port, giving [ip]:port:createTime.
    return '[' + ip + "]:" + port + ':' + createTime;
  }
}
