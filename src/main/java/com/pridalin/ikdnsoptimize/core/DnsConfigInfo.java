/*
 * Serializable config, kept from shrinking by @Keep, holding HTTP DNS hostnames with their IPs
 * plus refresh, buffer, switch and IPv6 preference settings.
 */
package com.pridalin.ikdnsoptimize.core;

import androidx.annotation.Keep;

import java.io.Serializable;
import java.util.ArrayList;

@Keep
public class DnsConfigInfo implements Serializable {

    public ArrayList<DnsNameIpsInfo> httpdns_hostnames;
    public int httpdns_refresh_timeout;
    public int httpdns_buffer;
    public boolean httpdns_switch;
    public boolean httpdns_ipv6_first = true;
    /**
     * Defaults are stored as strings, "25" here and "0.2" for the percent.
     */
    public String httpdns_ipv6_leeway = String.valueOf(25L);
    public String httpdns_ipv6_leeway_percent = String.valueOf(0.2);
}
