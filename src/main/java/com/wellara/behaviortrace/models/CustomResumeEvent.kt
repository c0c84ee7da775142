/*
 * Event for a custom scene's resume; unlike the pause and destroy events, it carries no duration.
 */
package com.wellara.behaviortrace.models

import androidx.annotation.Keep

/**
 * As a data class, equality compares every constructor field, eventTime included.
 */
@Keep
data class CustomResumeEvent(
    override val eventTime: Long = System.currentTimeMillis(),
    override val sceneId: Long,
    override val sceneName: String,
    override val parentSceneId: Long,
    override val sessionId: Long,
    override val parentSceneName: String
) : Event()
