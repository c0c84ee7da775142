/*
 * Describes one fragment as a record of vals: its identity, lifecycle timestamps, visible time,
 * clicks, and child fragments and custom components grouped by visible, invisible or destroyed
 * state.
 */
package com.wellara.behaviortrace.models

import androidx.annotation.Keep

@Keep
data class FragmentInfo(
    val id: Int,
    val name: String,
    val tag: String,
    val createTime: Long,
    val destroyTime: Long = -1,
    val resumeUpTime: Long = -1,
    val pauseUpTime: Long = -1,
    val visibleDuration: Long = 0,
    val rootId:Long,
    val visibleFragments: List<FragmentInfo> = emptyList(),
    val invisibleFragments: List<FragmentInfo> = emptyList(),
    val destroyedFragments: List<FragmentInfo> = emptyList(),
    val visibleCustomComponents: List<CustomComponentInfo> = emptyList(),
    val invisibleCustomComponents: List<CustomComponentInfo> = emptyList(),
    val destroyedCustomComponents: List<CustomComponentInfo> = emptyList(),
    val clickInfos: List<ClickInfo> = emptyList(),
    val extraInfo: String? = null,
)
