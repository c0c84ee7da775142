/*
 * Lists six activity lifecycle states, declared in callback order.
 */
package com.galleza.common.apm.apmcore.managers

enum class ActivityLifecycle {
    Created, Started, Resumed, Paused, Stopped, Destroyed
}
