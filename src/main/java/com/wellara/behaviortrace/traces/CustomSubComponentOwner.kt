package com.wellara.behaviortrace.traces

import android.view.View

/**
 * A page (activity or fragment) made of custom sub-components with a lifecycle of their own. It
 * tells its observers when a component is created, resumed, paused and destroyed.
 */
interface CustomSubComponentOwner {
    fun addObserver(observer: Observer)
    fun removeObserver(observer: Observer)

    interface CustomComponent {
        val owner: View
    }

    interface Observer {
        fun onComponentCreated(component: CustomComponent) {}
        fun onComponentResumed(component: CustomComponent) {}
        fun onComponentPaused(component: CustomComponent) {}
        fun onComponentDestroyed(component: CustomComponent) {}
    }
}
