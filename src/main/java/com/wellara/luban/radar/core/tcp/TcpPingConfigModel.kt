/*
 * Settings for the TCP ping mode. The shared open, total, interval and hosts go to
 * BaseConfigModel, and packet size and session count are added here.
 */
package com.wellara.luban.radar.core.tcp

import androidx.annotation.Keep
import com.wellara.luban.radar.core.base.BaseConfigModel

@Keep
class TcpPingConfigModel(
    open: Boolean,
    total: Long,
    interval: Long,
    val packet_size: Long,
    // session 个数
    val session: Long,
    hosts: List<String>
) : BaseConfigModel(open, total, interval, hosts) {
    override fun toString(): String {
        // Used when logging the config.
        return "TcpPingConfigModel(open=$open, total=$total, interval=$interval, hosts=$hosts, packet_size=$packet_size, session=$session)"
    }

}
