package app.trace.fragment

import android.os.SystemClock
import androidx.fragment.app.Fragment
import trace.behavior.EventDispatcher
import com.wellara.behaviortrace.models.FragmentResumeEvent
import com.wellara.behaviortrace.traces.fragment.FragmentLifeTrace

class FragmentResumeRunnable(private val trace: FragmentLifeTrace, private val fragment: Fragment) : Runnable {

	override fun run() {
		val fragmentBundle = trace.backFragments[fragment]
		val backFragment = fragmentBundle?.fragmentInfo
		// Only a fragment still in the back map is moved; otherwise the run does nothing.
		if (fragmentBundle != null && backFragment != null) {
			val newFragment = backFragment.copy(resumeTime = SystemClock.uptimeMillis())
			// Removed from back before being added to front, and each subject gets the list right
			// after its own map changes.
			trace.backFragments.remove(fragment)
			trace.backHiddenSubject.onNext(trace.getBackFragments())
			trace.frontFragments[fragment] = fragmentBundle.copy(fragmentInfo = newFragment)
			trace.frontShowSubject.onNext(trace.getFrontFragments())
			EventDispatcher.dispatchEvent(FragmentResumeEvent(timeStamp = System.currentTimeMillis(), activityCreateTime = trace.activityCreateTime,
				activityName = trace.activityName, activityRootId = newFragment.rootId,
				fragmentCreateTime = newFragment.createTime, fragmentName = newFragment.name))
		}
	}
}
