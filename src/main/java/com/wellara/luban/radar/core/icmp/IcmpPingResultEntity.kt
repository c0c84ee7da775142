/*
 * Turns raw ping text into counts, loss rate, TTL and round-trip statistics using regex
 * lookarounds. parse is the only entry point. Any field whose pattern does not match keeps 0, and
 * origin_data keeps the full text.
 */
package com.wellara.luban.radar.core.icmp

import android.util.Log

import androidx.annotation.Keep

/**
 * 用于表示 icmp ping 的测量结果的model
 */
@Keep
class IcmpPingResultEntity {
    var transmitted: Int = 0
    var received: Int = 0
    /**
     * The 1.0 is only a constructor default; parse always replaces it, with 0 when no loss line is
     * found.
     */
    var lossrate: Float = 1.0f  // 值接近 0 表示丢包率低，越接近 1 表示丢包率高
    var ttl_current: Int = 0 // ttl
    var rttmin: Int = 0 // 最小往返数据包的延迟，单位ms
    var rttmax: Int = 0
    var rttavg: Int = 0
    var stddev: Int = 0
    var packet_size: Long = 0
    var origin_data = ""

    companion object {
        private const val MATCH_TRANSMITTED = "[0-9]+(?= *packets transmitted)"
        /**
         * "packets" is optional, so both "3 received" and "3 packets received" match.
         */
        private const val MATCH_RECEIVED = "[0-9]+(?= *(packets )?received)"
        /**
         * Decimals are accepted, e.g. "33.3% packet loss" yields 33.3.
         */
        private const val MATCH_LOSS = "[0-9.]+(?=% *packet loss)"
        /**
         * find returns the first match, so this is the TTL of the first reply line.
         */
        private const val MATCH_TTL = "(?<=ttl=)[0-9]+(?=\\b)" // 匹配不到到返回 0
        // 这里包含stddev，兼容mdev，兼容不同平台
        private const val MATCH_STATIC = "(?<=min/avg/max/((stddev)|(mdev)) = )[0-9./]+"

        fun parse(pingResultStr: String): IcmpPingResultEntity {
            val pingResultEntity = IcmpPingResultEntity()
            pingResultEntity.transmitted =
                    MATCH_TRANSMITTED.toRegex()
                            .find(pingResultStr)?.value?.toIntOrNull()
                            ?: 0
            pingResultEntity.received =
                    MATCH_RECEIVED.toRegex()
                            .find(pingResultStr)?.value?.toIntOrNull()
                            ?: 0
            // For example, "25% packet loss" gives 25 / 100 = 0.25.
            pingResultEntity.lossrate = (MATCH_LOSS.toRegex()
                    .find(pingResultStr)?.value?.toFloatOrNull()
                    ?: 0F) / 100
            pingResultEntity.ttl_current =
                    MATCH_TTL.toRegex()
                            .find(pingResultStr)?.value
                            ?.toIntOrNull()
                            ?: 0
            pingResultEntity.origin_data = pingResultStr

            // 对统计数据解析
            val staticDataStr = MATCH_STATIC.toRegex()
                    .find(pingResultStr)
                    ?.value
            // For example, "min/avg/max/mdev = 10.1/12.5/15.9/2.3" splits into four parts. These
            // set rttmin 10, rttavg 12, rttmax 15 and stddev 2, with fractions truncated by toInt.
            if (!staticDataStr.isNullOrBlank()) {
                val staticArray = staticDataStr.split('/')
                // Any other part count leaves all four timing fields at 0.
                if (staticArray.size != 4) {
                    Log.d("IcmpPingResultEntity", "static data parse error")
                } else {
                    pingResultEntity.rttmin = (staticArray[0].toFloatOrNull() ?: 0F).toInt()
                    pingResultEntity.rttavg = (staticArray[1].toFloatOrNull() ?: 0F).toInt()
                    pingResultEntity.rttmax = (staticArray[2].toFloatOrNull() ?: 0F).toInt()
                    pingResultEntity.stddev = (staticArray[3].toFloatOrNull() ?: 0F).toInt()
                }
            }
            return pingResultEntity
        }


    }

}
