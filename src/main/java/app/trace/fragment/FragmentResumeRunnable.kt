package app.trace.fragment

import android.os.SystemClock
import androidx.fragment.app.Fragment
import trace.behavior.EventDispatcher
import com.wellara.behaviortrace.models.FragmentResumeEvent
import com.wellara.behaviortrace.traces.fragment.FragmentLifeTrace

internal class FragmentResumeRunnable(private val trace: FragmentLifeTrace, private val fragment: Fragment) : Runnable {

	override fun run() {
		val fragmentBundle = trace.invisibleFragments[fragment]
		val backFragment = fragmentBundle?.fragmentInfo
		// Only a fragment still in the invisible map is moved; otherwise the run does nothing.
		if (fragmentBundle != null && backFragment != null) {
			val newFragment = backFragment.copy(resumeUpTime = SystemClock.uptimeMillis())
			// Removed from invisible before being added to visible, and each subject gets the list right
			// after its own map changes.
			trace.invisibleFragments.remove(fragment)
			trace.invisibleSubject.onNext(trace.invisibleFragmentInfos)
			trace.visibleFragments[fragment] = fragmentBundle.copy(fragmentInfo = newFragment)
			trace.visibleSubject.onNext(trace.visibleFragmentInfos)
			EventDispatcher.dispatchEvent(FragmentResumeEvent(eventTime = System.currentTimeMillis(), parentSceneId = trace.delayMillis,
				parentSceneName = trace.parentName, sessionId = newFragment.rootId,
				sceneId = newFragment.createTime, sceneName = newFragment.name))
		}
	}
}
