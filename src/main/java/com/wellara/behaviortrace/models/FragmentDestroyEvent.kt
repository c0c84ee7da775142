/*
 * Event subtype for a fragment's destruction; unlike the other events, callers must always supply
 * visibleDuration, while eventTime defaults to construction time.
 */
package com.wellara.behaviortrace.models

import androidx.annotation.Keep

@Keep
data class FragmentDestroyEvent(
    override val eventTime: Long = System.currentTimeMillis(),
    override val sceneId: Long,
    override val sceneName: String,
    override val parentSceneId: Long,
    override val sessionId: Long,
    override val parentSceneName: String,
    val visibleDuration: Long,
): Event()
