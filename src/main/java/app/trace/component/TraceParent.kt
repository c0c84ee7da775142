/*
 * Marks a trace's parent as either an activity or a fragment, each wrapping that screen's info
 * record.
 */
package app.trace.component

import com.wellara.behaviortrace.models.ActivityInfo
import com.wellara.behaviortrace.models.FragmentInfo

internal sealed class TraceParent {

	data class Activity(val activityInfo: ActivityInfo) : TraceParent()

	data class Fragment(val fragmentInfo: FragmentInfo) : TraceParent()
}
