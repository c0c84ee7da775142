/*
 * Wraps a click callback so it runs only while BehaviorTrace reports that activity tracing is on.
 */
package com.wellara.behaviortrace.utils

import android.view.View
import com.wellara.behaviortrace.BehaviorTrace

class ClickDispatcher(private val click: (View) -> Unit) : (View) -> Unit {
    override fun invoke(it: View) {
        if (BehaviorTrace.isActivityTracing) {
            click(it)
        }
    }
}
