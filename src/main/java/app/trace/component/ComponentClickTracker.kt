package app.trace.component

import android.view.View
import app.event.EventFactory
import trace.behavior.EventDispatcher
import app.trace.util.WeakKeyMap
import com.wellara.behaviortrace.models.ClickInfo
import com.wellara.behaviortrace.models.CustomComponentInfo
import com.wellara.behaviortrace.traces.CustomSubComponentOwner
import com.wellara.behaviortrace.utils.containsView
import io.reactivex.rxjava3.subjects.PublishSubject
import java.util.concurrent.LinkedBlockingDeque

internal class ComponentClickTracker(private val parentType: TraceParent, private val parent: CustomSubComponentOwner, startClick: Boolean) {

	private val activityComponents = WeakKeyMap<CustomSubComponentOwner.CustomComponent, CustomComponentInfo>()

	private val fragmentComponents = WeakKeyMap<CustomSubComponentOwner.CustomComponent, CustomComponentInfo>()

	private val clickQueue = LinkedBlockingDeque<CustomComponentInfo>()

	/**
	 * Serialized subjects, so onNext from different threads is delivered one at a time.
	 */
	val activitySubject = PublishSubject.create<List<CustomComponentInfo>>().toSerialized()
	val fragmentSubject = PublishSubject.create<List<CustomComponentInfo>>().toSerialized()
	val resumeSubject = PublishSubject.create<List<CustomComponentInfo>>().toSerialized()

	private val rootId: Long = when (parentType) {
		is TraceParent.Activity -> parentType.activityInfo.rootId
		is TraceParent.Fragment -> parentType.fragmentInfo.rootId
	}

	private val ownerListener = object : CustomSubComponentOwner.Observer {

	}

	fun recordClick(view: View, clickInfo: ClickInfo): Boolean {
		// One search covers both maps; the first component whose owner view contains the clicked
		// view is taken.
		val map = activityComponents + fragmentComponents
		val e = map.entries.firstOrNull { (key, _) ->
			containsView(key.owner, view)
		}
		e?.let {
			val info = it.value
			val event = EventFactory.createComponentClickEvent(clickInfo = clickInfo, rootId = info.rootId, componentCreateTime = info.createTime, componentName = info.name)
			// A matched key is updated in each map that holds it, and that map's full sorted list
			// is republished.
			activityComponents[it.key]?.let { activityInfo ->
				val changedInfo = activityInfo.copy(clickInfos = activityInfo.clickInfos + clickInfo)
				activityComponents[it.key] = changedInfo
				activitySubject.onNext(
					activityComponents.values.toMutableList().sortedWith(CustomComponentCreateTimeOrderComparator())
				)
			}
			fragmentComponents[it.key]?.let { fragmentInfo ->
				val changedInfo = fragmentInfo.copy(clickInfos = fragmentInfo.clickInfos + clickInfo)
				fragmentComponents[it.key] = changedInfo
				fragmentSubject.onNext(
					fragmentComponents.values.toMutableList().sortedWith(CustomComponentCreateTimeComparator())
				)
			}
			// The event is sent only after the subjects are updated; true is returned only when
			// some component contained the view.
			EventDispatcher.dispatchEvent(event)
			return true
		}
		return false
	}

	/**
	 * Removes the observer, then clears state and completes all three subjects; later onNext calls
	 * reach no subscriber.
	 */
	fun release() {
		parent.removeObserver(ownerListener)
		activityComponents.clear()
		fragmentComponents.clear()
		clickQueue.clear()
		activitySubject.onComplete()
		fragmentSubject.onComplete()
		resumeSubject.onComplete()
	}
}
