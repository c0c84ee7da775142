/*
 * Follows the custom sub-components of one activity or fragment parent as listener receives their
 * create, resume, pause and destroy callbacks. Each change moves the component's info between an
 * invisible map and a visible map, and destroyed components join a queue when startClick is set.
 * After each change, publish pushes sorted snapshots to the subjects and an event tagged with the
 * parent's ids and name is dispatched. recordClick credits a click to a tracked component, and
 * release detaches and completes everything.
 */
package app.trace.component

import android.os.SystemClock
import android.view.View
import behavior.lifecycle.info.change.clickEvent
import behavior.lifecycle.info.change.customComponentDestroyEvent
import behavior.lifecycle.info.change.customComponentPauseEvent
import behavior.lifecycle.info.change.destroyCustomComponent
import behavior.lifecycle.info.change.pauseCustomComponent
import trace.behavior.ClassNameProvider
import trace.behavior.EventDispatcher
import trace.behavior.LabelProvider
import app.trace.util.WeakKeyMap
import com.wellara.behaviortrace.models.ClickInfo
import com.wellara.behaviortrace.models.CustomComponentInfo
import com.wellara.behaviortrace.models.CustomCreateEvent
import com.wellara.behaviortrace.models.CustomResumeEvent
import com.wellara.behaviortrace.traces.CustomSubComponentOwner
import com.wellara.behaviortrace.utils.containsView
import io.reactivex.rxjava3.subjects.PublishSubject
import java.util.concurrent.LinkedBlockingDeque

/**
 * startClick decides whether destroyed components are kept in clickQueue and published on
 * destroyedComponentsSubject.
 */
internal class ComponentClickTracker(private val parentType: TraceParent, @JvmField val owner: CustomSubComponentOwner, private val startClick: Boolean) {

	private val activityComponents = WeakKeyMap<CustomSubComponentOwner.CustomComponent, CustomComponentInfo>()

	private val fragmentComponents = WeakKeyMap<CustomSubComponentOwner.CustomComponent, CustomComponentInfo>()

	private val clickQueue = LinkedBlockingDeque<CustomComponentInfo>()

	/**
	 * Serialized subjects, so onNext from different threads is delivered one at a time. They publish
	 * the visible (activityComponents), invisible (fragmentComponents) and destroyed (clickQueue)
	 * components.
	 */
	@JvmField val visibleComponentsSubject = PublishSubject.create<List<CustomComponentInfo>>().toSerialized()
	@JvmField val invisibleComponentSubject = PublishSubject.create<List<CustomComponentInfo>>().toSerialized()
	@JvmField val destroyedComponentsSubject = PublishSubject.create<List<CustomComponentInfo>>().toSerialized()

	/**
	 * The root id, parent create time and parent name come from whichever variant wraps the
	 * parent. Because the class is sealed, each when covers every case without an else.
	 */
	private val rootId: Long = when (parentType) {
		is TraceParent.Activity -> parentType.activityInfo.rootId
		is TraceParent.Fragment -> parentType.fragmentInfo.rootId
	}

	private val parentId: Long = when (parentType) {
		is TraceParent.Activity -> parentType.activityInfo.createTime
		is TraceParent.Fragment -> parentType.fragmentInfo.createTime
	}

	private val parentName: String = when (parentType) {
		is TraceParent.Activity -> parentType.activityInfo.name
		is TraceParent.Fragment -> parentType.fragmentInfo.name
	}

	/**
	 * A created component starts invisible, moves to visible on resume and back on pause; on destroy
	 * it leaves the maps and is kept among the destroyed ones when startClick is set.
	 */
	@JvmField val listener = object : CustomSubComponentOwner.Observer {
		override fun onComponentCreated(component: CustomSubComponentOwner.CustomComponent) {
			val name = if (component is ClassNameProvider) component.getClassName() else component.javaClass.name
			// This creation timestamp is wall-clock time. It later serves as the component's scene
			// id in the create, resume and click events.
			val info = CustomComponentInfo(name, System.currentTimeMillis(), rootId = rootId, extraInfo = (component as? LabelProvider)?.label)
			fragmentComponents[component] = info
			publish()
			EventDispatcher.dispatchEvent(CustomCreateEvent(sceneId = info.createTime, sceneName = name, parentSceneId = parentId,
				sessionId = rootId, parentSceneName = parentName, extraInfo = info.extraInfo))
		}

		override fun onComponentResumed(component: CustomSubComponentOwner.CustomComponent) {
			// A component that is not in the invisible map, such as one never created or already
			// visible, returns here with nothing published or dispatched. The resume time uses the
			// uptime clock, not the wall clock behind createTime.
			val info = fragmentComponents.remove(component)?.copy(resumeUpTime = SystemClock.uptimeMillis()) ?: return
			activityComponents[component] = info
			publish()
			EventDispatcher.dispatchEvent(CustomResumeEvent(sceneId = info.createTime, sceneName = info.name, parentSceneId = parentId,
				sessionId = rootId, parentSceneName = parentName))
		}

		override fun onComponentPaused(component: CustomSubComponentOwner.CustomComponent) {
			// Only a visible component can be paused, and the info that comes back is stored in
			// the invisible map.
			val info = pauseCustomComponent(activityComponents.remove(component) ?: return)
			fragmentComponents[component] = info
			publish()
			EventDispatcher.dispatchEvent(customComponentPauseEvent(info, parentId, parentName))
		}

		override fun onComponentDestroyed(component: CustomSubComponentOwner.CustomComponent) {
			// Destroy only acts on an invisible component. One still in the visible map when it is
			// destroyed stays there, and no destroy event is sent.
			val info = destroyCustomComponent(fragmentComponents.remove(component) ?: return)
			// Only release clears the queue, so it keeps one entry for each destroyed component
			// until then.
			if (startClick) clickQueue.add(info)
			publish()
			EventDispatcher.dispatchEvent(customComponentDestroyEvent(info, parentId, parentName))
		}
	}

	private fun publish() {
		visibleComponentsSubject.onNext(activityComponents.values.sortedWith(CustomComponentCreateTimeComparator()))
		invisibleComponentSubject.onNext(fragmentComponents.values.sortedWith(CustomComponentCreateTimeComparator()))
		if (startClick) destroyedComponentsSubject.onNext(clickQueue.toList())
	}

	fun recordClick(view: View, clickInfo: ClickInfo): Boolean {
		// Plus builds a new map with the visible entries first, so a visible component is checked
		// before an invisible one.
		val map = activityComponents + fragmentComponents
		// Only the first component whose owner contains the view is credited, even if several
		// contain it.
		val e = map.entries.firstOrNull { (key, _) ->
			key.owner.containsView(view)
		}
		e?.let {
			val info = it.value
			// The event is built from the info found before the click is appended.
			val event = clickEvent(clickInfo, info.rootId, info.createTime, info.name)
			// The click is appended in whichever map holds the component, and only that map's
			// subject republishes.
			activityComponents[it.key]?.let { activityInfo ->
				val changedInfo = activityInfo.copy(clickInfos = activityInfo.clickInfos + clickInfo)
				activityComponents[it.key] = changedInfo
				visibleComponentsSubject.onNext(
					activityComponents.values.toMutableList().sortedWith(CustomComponentCreateTimeComparator())
				)
			}
			fragmentComponents[it.key]?.let { fragmentInfo ->
				val changedInfo = fragmentInfo.copy(clickInfos = fragmentInfo.clickInfos + clickInfo)
				fragmentComponents[it.key] = changedInfo
				invisibleComponentSubject.onNext(
					fragmentComponents.values.toMutableList().sortedWith(CustomComponentCreateTimeComparator())
				)
			}
			EventDispatcher.dispatchEvent(event)
			return true
		}
		// False means no tracked component contains the view, and no event is dispatched.
		return false
	}

	fun release() {
		// The observer is removed first so later callbacks no longer reach the maps being cleared.
		owner.removeObserver(listener)
		activityComponents.clear()
		fragmentComponents.clear()
		clickQueue.clear()
		visibleComponentsSubject.onComplete()
		invisibleComponentSubject.onComplete()
		destroyedComponentsSubject.onComplete()
	}
}
