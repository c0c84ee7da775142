package com.wellara.behaviortrace.models

import androidx.annotation.Keep

/**
 * 弹窗信息
 * @param name 弹窗名字
 * @param showTime 弹窗出现的时间
 * @param dismissTime 弹窗消失的时间
 * @param visibleDuration 弹窗出现的时间长度
 * @param clickInfos 点击信息
 * @param rootId 根 id
 * @param viewText 弹窗上的文本
 */
@Keep
data class PopupWindowInfo(
    val name: String,
    val showTime: Long,
    val showUpTime: Long,
    val viewText: String,
    val dismissTime: Long = -1,
    val visibleDuration: Long = 0L,
    val clickInfos: List<ClickInfo> = emptyList(),
    val rootId: Long,
    val extraInfo: String? = null,
)
