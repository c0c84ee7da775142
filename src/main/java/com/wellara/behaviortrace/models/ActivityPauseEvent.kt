/*
 * Event carrying a paused scene's ids, session, parent and visible duration.
 */
package com.wellara.behaviortrace.models

import androidx.annotation.Keep

/**
 * eventTime defaults to System.currentTimeMillis() at construction.
 */
@Keep
data class ActivityPauseEvent(
    override val eventTime: Long = System.currentTimeMillis(),
    override val sceneId: Long,
    override val sceneName: String,
    val visibleDuration: Long,
    override val parentSceneId: Long?,
    override val sessionId: Long,
    override val parentSceneName: String?,
) : Event()
