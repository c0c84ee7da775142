/*
 * Function object that passes each Event it receives to EventDispatcher.dispatchEvent.
 */
package com.wellara.behaviortrace.traces.fragment

import com.wellara.behaviortrace.models.Event
import trace.behavior.EventDispatcher

internal object EventDispatchAction : Function1<Event, Unit> {
    override fun invoke(it: Event) {
        EventDispatcher.dispatchEvent(it)
    }
}
