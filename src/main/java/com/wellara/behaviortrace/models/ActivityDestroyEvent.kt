/*
 * Records an activity destruction as an Event with scene, parent and session IDs; unlike
 * eventTime, visibleDuration has no default and must be passed.
 */
package com.wellara.behaviortrace.models

import androidx.annotation.Keep

@Keep
data class ActivityDestroyEvent(
    override val eventTime: Long = System.currentTimeMillis(),
    override val sceneId: Long,
    override val sceneName: String,
    override val parentSceneId: Long?,
    override val sessionId: Long,
    override val parentSceneName: String?,

    val visibleDuration: Long
) : Event()
