/*
 * Event for a dialog's dismissal, holding visibleDurations alongside scene, parent and session
 * identifiers.
 */
package com.wellara.behaviortrace.models

import androidx.annotation.Keep

/**
 * eventTime is captured at construction unless the caller passes a timestamp explicitly.
 */
@Keep
data class DialogDismissEvent(
    override val eventTime: Long = System.currentTimeMillis(),
    override val sceneId: Long,
    override val sceneName: String,
    override val parentSceneId: Long,
    override val sessionId: Long,
    override val parentSceneName: String,
    val visibleDurations: Long
) : Event()
