/*
 * IPv4 form of ConnSocketAddress with the same ip-and-port equality; because equals checks the
 * exact class, it never equals a base or V6 address with the same ip and port.
 */
package com.wellara.luban.comm.conn.core.addr;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Objects;

@Keep
public class ConnSocketAddressV4 extends ConnSocketAddress {

  public ConnSocketAddressV4(@NonNull String ip, int port, long createTime) {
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

    ConnSocketAddress address = (ConnSocketAddressV4) o;

    return port == address.port && Objects.equals(ip, address.ip);
  }

  @Override
  public String toString() {
    return ip + ':' + port + ':' + createTime;
  }
}
