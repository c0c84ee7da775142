/*
 * A delegate-creation callback that ignores every delegate it is given.
 */
package com.wellara.behaviortrace.utils

import trace.behavior.ClickTrackingDelegate

object NoOpDelegateListener : (ClickTrackingDelegate) -> Unit {
    override fun invoke(it: ClickTrackingDelegate) {

    }
}
