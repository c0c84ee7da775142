package com.pridalin.lovetigresse.verse.model;

/**
 * The device's phone info, filled by DeviceInfoHelper.refreshPhoneInfo and read by AtomComponent.
 */
public final class PhoneInfoConfig {
    public static String devi;
    public static String phoneNumber;
    public static String userAgent;
    public static String mechineid;
    public static String imsi;
    public static String cpuInfoWithoutUrlEncode = "";
    public static long totalMemorySize;
    public static boolean isDoubleSimcard;
    /** 1 no network, 2 wap (proxy), 3 ctwap, 4 2G net, 5 net, 6 wifi or other fast links. */
    public static int netType;
}
