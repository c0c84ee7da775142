/*
 * Gathers lifecycle times, visible duration and clicks for one component under rootId.
 * destroyTime, resumeUpTime and pauseUpTime default to -1, and visibleDuration defaults to zero.
 */
package com.wellara.behaviortrace.models

import androidx.annotation.Keep

@Keep
data class CustomComponentInfo(
    val name: String,
    val createTime: Long,
    val destroyTime: Long = -1,
    val resumeUpTime: Long = -1,
    val pauseUpTime: Long = -1,
    val visibleDuration: Long = 0,
    val clickInfos: List<ClickInfo> = emptyList(),
    val rootId: Long,
    val extraInfo: String? = null
)
