/*
 * Records a fragment pausing as an Event carrying scene, parent scene and session identifiers.
 */
package com.wellara.behaviortrace.models

import androidx.annotation.Keep

/**
 * eventTime defaults to the current epoch milliseconds at construction. The caller supplies
 * visibleDuration.
 */
@Keep
data class FragmentPauseEvent(
    override val eventTime: Long = System.currentTimeMillis(),
    override val sceneId: Long,
    override val sceneName: String,
    val visibleDuration: Long,
    override val parentSceneId: Long,
    override val sessionId: Long,
    override val parentSceneName: String,
) : Event()
