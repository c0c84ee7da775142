/*
 * Records an app launch as an Event. The parent scene id and name default to null, so a launch can
 * be built without a parent scene.
 */
package com.wellara.behaviortrace.models

import androidx.annotation.Keep

@Keep
data class AppLaunchEvent(
    override val eventTime: Long = System.currentTimeMillis(),
    override val sceneId: Long,
    override val sceneName: String,
    override val sessionId: Long,
    override val parentSceneId: Long? = null,
    override val parentSceneName: String? = null
) : Event()
