/*
 * Event for a custom scene's creation, holding scene, parent and session identifiers plus optional
 * extra info.
 */
package com.wellara.behaviortrace.models

import androidx.annotation.Keep

/**
 * When eventTime is omitted, it is set to wall-clock milliseconds at the moment of construction.
 */
@Keep
data class CustomCreateEvent(
    override val eventTime: Long = System.currentTimeMillis(),
    override val sceneId: Long,
    override val sceneName: String,
    override val parentSceneId: Long,
    override val sessionId: Long,
    override val parentSceneName: String,
    val extraInfo: String? = null
) : Event()
