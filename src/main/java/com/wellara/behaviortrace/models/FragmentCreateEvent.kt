/*
 * Event subtype for a fragment's creation, with scene, parent-scene and session ids; eventTime
 * defaults to the wall-clock milliseconds when constructed.
 */
package com.wellara.behaviortrace.models

import androidx.annotation.Keep

@Keep
data class FragmentCreateEvent(
    override val eventTime: Long = System.currentTimeMillis(),
    override val sceneId: Long,
    override val sceneName: String,
    override val parentSceneId: Long,
    override val sessionId: Long,
    override val parentSceneName: String,
    val extraInfo: String? = null
): Event()
