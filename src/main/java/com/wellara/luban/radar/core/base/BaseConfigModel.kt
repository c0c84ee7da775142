/*
 * Holds the settings every probe config shares: on/off switch, total probe count, interval in
 * seconds and host list. Subclasses such as HttpPingConfigModel pass theirs through the
 * four-argument constructor.
 */
package com.wellara.luban.radar.core.base

import androidx.annotation.Keep
import java.util.ArrayList

@Keep
open class BaseConfigModel {
    /**
     * 总开关
     */
    var open = false
    /**
     * 总拨测次数
     */
    var total = 0L

    /**
     * 间隔, 单位秒.
     */
    var interval = 0L
    var hosts: List<String> = ArrayList<String>()


    /**
     * Defaults are closed, zero total and interval, and an empty host list.
     */
    constructor()

    constructor(open: Boolean, total: Long, interval: Long, hosts: List<String>) {
        this.open = open
        this.total = total
        this.interval = interval
        this.hosts = hosts
    }

    override fun toString(): String {
        return "BaseConfigModel(open=$open, total=$total, interval=$interval, hosts=$hosts)"
    }

}
