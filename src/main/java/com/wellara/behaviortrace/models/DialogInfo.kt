/*
 * Immutable record of one dialog's display: show times, text, clicks and root id, with dismissTime
 * defaulting to -1 and visibleDuration to 0.
 */
package com.wellara.behaviortrace.models

import androidx.annotation.Keep

@Keep
data class DialogInfo(
    val name: String,
    val showTime: Long,
    val showUpTime: Long,
    val viewText:String,
    val dismissTime: Long = -1L,
    val visibleDuration: Long = 0,
    val clickInfos: List<ClickInfo> = emptyList(),
    val rootId: Long,
    val extraInfo: String? = null
)
