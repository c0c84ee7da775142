/*
 * Records a fragment resuming as an Event with scene, parent scene and session identifiers.
 */
package com.wellara.behaviortrace.models

import androidx.annotation.Keep

/**
 * Unlike the pause event, it carries no visible duration. eventTime defaults to the current epoch
 * milliseconds.
 */
@Keep
data class FragmentResumeEvent(
    override val eventTime: Long = System.currentTimeMillis(),
    override val sceneId: Long,
    override val sceneName: String,
    override val parentSceneId: Long,
    override val sessionId: Long,
    override val parentSceneName: String,
) : Event()
