/*
 * Records an activity resume event in a session. eventTime defaults to the wall-clock milliseconds
 * at the moment the object is constructed.
 */
package com.wellara.behaviortrace.models

import androidx.annotation.Keep

@Keep
data class ActivityResumeEvent(
    override val eventTime: Long = System.currentTimeMillis(),
    override val sceneId: Long,
    override val sceneName: String,
    override val parentSceneId: Long?,
    override val sessionId: Long,
    override val parentSceneName: String?
) : Event()
