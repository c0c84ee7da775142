/*
 * Settings for the traceroute mode. The shared open, total, interval and hosts go to
 * BaseConfigModel, and the hop limit, probes per hop and packet size for the tracert command are
 * added here.
 */
package com.wellara.luban.radar.core.traceroute

import androidx.annotation.Keep
import com.wellara.luban.radar.core.base.BaseConfigModel

@Keep
class TraceRouteConfigModel(
    open: Boolean,
    total: Long,
    interval: Long,
    val packet_cnt_per: Long,
    val packet_size: Long,
    val hops: Long,
    hosts: List<String>
) : BaseConfigModel(open, total, interval, hosts) {
    override fun toString(): String {
        return "TraceRouteConfigModel(open=$open, total=$total, interval=$interval, packet_cnt_per=$packet_cnt_per, packet_size=$packet_size, hops=$hops)"
    }

}
