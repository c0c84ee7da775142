package com.wellara.behaviortrace.models

import androidx.annotation.Keep

/**
 * 弹窗消失事件
 * @param eventTime 事件产生的时间点
 * @param sceneId 触发事件场景 id
 * @param sceneName 触发事件场景名
 * @param parentSceneId 触发事件场景父场景 id
 * @param sessionId 会话 id
 * @param parentSceneName 触发事件场景名父场景名
 * @param visibleDurations 弹窗从展现到消失的时间差
 */
@Keep
data class PopupWindowDismissEvent(
    override val eventTime: Long = System.currentTimeMillis(),
    override val sceneId: Long,
    override val sceneName: String,
    override val parentSceneId: Long,
    override val sessionId: Long,
    override val parentSceneName: String,
    val visibleDurations: Long,) : Event()
