package com.app.isolate.update

/**
 * The engine's updateVersion parameters; the app only checks that they came.
 */
class UpdateEntity
