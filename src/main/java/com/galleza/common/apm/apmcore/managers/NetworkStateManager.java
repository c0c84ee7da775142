/*
 * Holds process-wide network state in static atomic references, so any thread can read or swap it,
 * and converts integer mobile network type codes into NetworkType values that each carry a short
 * text label.
 */
package com.galleza.common.apm.apmcore.managers;

import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import java.util.concurrent.atomic.AtomicReference;

public final class NetworkStateManager {
  public static final NetworkStateManager INSTANCE = new NetworkStateManager();
  /**
   * Shared current type, read and replaced atomically; it holds NotInit until some caller sets
   * another value.
   */
  public static final AtomicReference<NetworkType> networkType = new AtomicReference<>(NetworkType.NotInit);
  public static final AtomicReference<ConnectivityManager> connectivityManager = new AtomicReference<>();
  public static final AtomicReference<TelephonyManager> telephonyManager = new AtomicReference<>();

  // Maps a mobile network type code to its generation; unknown or null codes count as no internet.
  public final NetworkType toNetworkType(Integer subtype) {
    if (subtype == null) {
      return NetworkType.NoInternet;
    }
    // Codes 1, 2, 4, 7, 11 and 16 give SecondGen; 13 gives FourthGen and 20 gives FifthGen; any
    // code outside these groups, such as 0, falls to NoInternet.
    switch (subtype) {
      case 1:
      case 2:
      case 4:
      case 7:
      case 11:
      case 16:
        return NetworkType.SecondGen;
      case 3:
      case 5:
      case 6:
      case 8:
      case 9:
      case 10:
      case 12:
      case 14:
      case 15:
      case 17:
        return NetworkType.ThirdGen;
      case 13:
      case 18:
      case 19:
        return NetworkType.FourthGen;
      case 20:
        return NetworkType.FifthGen;
      default:
        return NetworkType.NoInternet;
    }
  }

  /**
   * toNetworkType returns only the four generations and NoInternet; the other constants must come
   * from elsewhere.
   */
  public enum NetworkType {

    SecondGen("2G"),
    ThirdGen("3G"),
    FourthGen("4G"),
    FifthGen("5G"),
    Cellular("CELLULAR"),
    WIFI("WIFI"),
    NoInternet("NO_INTERNET"),
    NoPermission("NO_PERMISSION"),
    NotInit("NOT_INIT");

    private final String type;

    NetworkType(String type) {
      this.type = type;
    }

    public final String getType() {
      return type;
    }
  }
}
