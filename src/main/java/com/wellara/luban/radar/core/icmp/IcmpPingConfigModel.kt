/*
 * Holds ICMP ping probe settings: the base open, total, interval and hosts fields plus the
 * per-round packet count and packet size given to ping.
 */
package com.wellara.luban.radar.core.icmp

import androidx.annotation.Keep

import com.wellara.luban.radar.core.base.BaseConfigModel

@Keep
class IcmpPingConfigModel(open: Boolean, total: Long, interval: Long, val packet_cnt_per: Long, val packet_size: Long, hosts: List<String>) : BaseConfigModel(open, total, interval, hosts) {

    override fun toString(): String {
        return "IcmpPingConfigModel(open=$open, total=$total, interval=$interval, hosts=$hosts, packet_cnt_per=$packet_cnt_per, packet_size=$packet_size)"
    }

}
