/*
 * Serializable record, kept by @Keep, pairing one hostname with its IPv4 and IPv6 address lists.
 */
package com.pridalin.ikdnsoptimize.core;

import androidx.annotation.Keep;

import java.io.Serializable;
import java.util.ArrayList;

@Keep
public class DnsNameIpsInfo implements Serializable {

    public ArrayList<String> ip;
    public String hostname;
    public ArrayList<String> ipv6;
}
