/*
 * Sorts MessageInfo records by startTime, newest first, for getBlockInfo.
 */
package com.galleza.common.apm.apmcore.baseplugins.anr

// 按开始时间降序排列
class StartTimeComparator : Comparator<MessageInfo> {
    override fun compare(o1: MessageInfo, o2: MessageInfo): Int {
        return compareValues(o2.startTime, o1.startTime)
    }
}
