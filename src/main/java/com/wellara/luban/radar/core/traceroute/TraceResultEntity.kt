/*
 * Payload for traceroute reports, serialized into radar_data by ReportFormatter.
 */
package com.wellara.luban.radar.core.traceroute

import androidx.annotation.Keep

@Keep
class TraceResultEntity(
    // 探测的包大小
    val packet_size: Long,
    // 每跳探测的次数
    val packet_cnt_per: Long,
    // traceroute 明细，可直接输出
    val detail: String
)
