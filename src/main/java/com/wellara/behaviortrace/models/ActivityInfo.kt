/*
 * Holds a snapshot of one activity: its name, creation time, root id, the preceding activity,
 * lifecycle timestamps and lists of fragments, custom components, dialogs, popup windows and
 * clicks split by state. With read-only fields, updates come from copy().
 */
package com.wellara.behaviortrace.models

import androidx.annotation.Keep

@Keep
data class ActivityInfo(
    val name: String,
    val createTime: Long,
    val rootId: Long,
    val lastActivityCreateTime: Long? = null,
    val lastActivityName: String? = null,
    val destroyTime: Long = -1,
    val resumeUpTime: Long = -1L,
    val pauseUpTime: Long = -1L,
    val visibleDuration: Long = 0L,
    val extraInfo: String? = null,
    val visibleFragments: List<FragmentInfo> = listOf(),
    val invisibleFragments: List<FragmentInfo> = listOf(),
    val destroyedFragments: List<FragmentInfo> = listOf(),
    val visibleCustomComponents: List<CustomComponentInfo> = listOf(),
    val invisibleCustomComponents: List<CustomComponentInfo> = listOf(),
    val destroyedCustomComponents: List<CustomComponentInfo> = listOf(),
    val showingDialogs: List<DialogInfo> = listOf(),
    val dismissedDialogs: List<DialogInfo> = listOf(),
    val showingPopupWindows: List<PopupWindowInfo> = listOf(),
    val dismissedPopupWindows: List<PopupWindowInfo> = listOf(),
    val clickInfos: List<ClickInfo> = listOf(),
)
