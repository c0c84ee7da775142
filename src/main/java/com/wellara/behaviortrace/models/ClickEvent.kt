/*
 * Records a click inside a scene, with details held in ClickInfo. Unlike the resume and launch
 * events, its parent scene id and name cannot be null.
 */
package com.wellara.behaviortrace.models

import androidx.annotation.Keep

@Keep
data class ClickEvent(
    override val eventTime: Long = System.currentTimeMillis(),
    override val sceneId: Long,
    override val sceneName: String,
    override val parentSceneId: Long,
    override val sessionId: Long,
    override val parentSceneName: String,
    val clickInfo: ClickInfo
) : Event()
