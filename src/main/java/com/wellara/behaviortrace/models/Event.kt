package com.wellara.behaviortrace.models

/**
 * Base of every behaviour event: the scene (page, dialog, popup or view) it belongs to, its parent
 * scene and the session (the app launch time).
 */
abstract class Event {
    abstract val eventTime: Long
    abstract val sceneId: Long
    abstract val sceneName: String
    abstract val parentSceneId: Long?
    abstract val sessionId: Long
    abstract val parentSceneName: String?
}
