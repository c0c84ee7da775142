package com.wellara.behaviortrace.traces.fragment

import android.view.View
import androidx.fragment.app.Fragment
import app.trace.component.ComponentClickTracker
import app.trace.util.WeakKeyMap
import com.wellara.behaviortrace.models.ClickInfo
import com.wellara.behaviortrace.models.FragmentInfo
import com.wellara.behaviortrace.utils.containsView
import app.base.model.event.FragmentEventFactory
import io.reactivex.rxjava3.subjects.PublishSubject
import io.reactivex.rxjava3.subjects.Subject
import java.lang.ref.WeakReference
import java.util.Comparator
import java.util.Deque
import java.util.concurrent.Executor
import java.util.concurrent.LinkedBlockingDeque
import rx.subscription.DefaultSubscriptionOwner
import rx.subscription.SubscriptionOwner
import trace.behavior.EventDispatcher

internal class FragmentLifeTrace(
    private val startTime: Long,
    private val delayMillis: Long,
    private val parentName: String,
    private val isTracking: Boolean,
    private val isVerbose: Boolean,
    private val isCompact: Boolean,
    private val bgExecutor: Executor,
    private val parentRootView: WeakReference<View?>
) : SubscriptionOwner by DefaultSubscriptionOwner() {
    val visibleFragments = WeakKeyMap<Fragment, FragmentBundle>()
    val invisibleFragments = WeakKeyMap<Fragment, FragmentBundle>()
    val pendingFragments: Deque<FragmentInfo> = LinkedBlockingDeque()

    /**
     * Serialized so that onNext calls from different threads reach subscribers one at a time.
     */
    val visibleSubject: Subject<List<FragmentInfo>> = PublishSubject.create<List<FragmentInfo>>().toSerialized()
    val invisibleSubject: Subject<List<FragmentInfo>> = PublishSubject.create<List<FragmentInfo>>().toSerialized()
    val destroySubject: Subject<List<FragmentInfo>> = PublishSubject.create<List<FragmentInfo>>().toSerialized()

    /**
     * Rebuilt and sorted by createTime, oldest first, on every read.
     */
    val invisibleFragmentInfos: List<FragmentInfo>
        get() = invisibleFragments.map { it.value.fragmentInfo }.sortedWith(InvisibleFragmentComparator())

    val visibleFragmentInfos: List<FragmentInfo>
        get() = visibleFragments.map { it.value.fragmentInfo }.sortedWith(VisibleFragmentComparator())

    fun handleViewClick(view: View, clickInfo: ClickInfo): Boolean {
        // If a fragment is in both maps, putAll makes its invisible bundle win.
        val merged = visibleFragments.toMutableMap().apply {
            putAll(invisibleFragments)
        }
        // Picks the first fragment whose view contains the click. A fragment without a view never
        // matches.
        val fragmentBundle = merged.toList().firstOrNull { (fragment, _) ->
            fragment.view?.containsView(view) ?: false
        }
        if (fragmentBundle != null) {
            val (fragment, bundle) = fragmentBundle
            // Order matters: the custom component tracker claims the click first, then the nested
            // fragment trace. Only then is the click recorded on this fragment and dispatched.
            // Once a fragment matches, the result is always true.
            if (bundle.customComponentLifeTrace?.recordClick(view, clickInfo) == true) {
                return true
            } else {
                if (bundle.fragmentTrace?.handleViewClick(view, clickInfo) == true) {
                    return true
                } else {
                    updateFragmentInfo(fragment) { info ->
                        info.copy(clickInfos = info.clickInfos.plus(clickInfo))
                    }
                    EventDispatcher.dispatchEvent(
                        FragmentEventFactory.createClickEvent(
                            clickInfo,
                            bundle.fragmentInfo.rootId,
                            bundle.fragmentInfo.createTime,
                            bundle.fragmentInfo.name
                        )
                    )
                    return true
                }
            }
        } else {
            // False only when no tracked fragment's view contains the clicked view.
            return false
        }
    }

    private class InvisibleFragmentComparator : Comparator<FragmentInfo> {
        override fun compare(a: FragmentInfo, b: FragmentInfo): Int {
            return compareValues(a.createTime, b.createTime)
        }
    }

    private class VisibleFragmentComparator : Comparator<FragmentInfo> {
        override fun compare(a: FragmentInfo, b: FragmentInfo): Int {
            return compareValues(a.createTime, b.createTime)
        }
    }

    /**
     * Child traces are released before the subjects complete. After completion, the subjects
     * deliver nothing more.
     */
    fun dispose() {
        visibleFragments.forEach {
            it.value.customComponentLifeTrace?.release()
            it.value.fragmentTrace?.dispose()
        }
        invisibleFragments.forEach {
            it.value.customComponentLifeTrace?.release()
            it.value.fragmentTrace?.dispose()
        }
        visibleSubject.onComplete()
        invisibleSubject.onComplete()
        destroySubject.onComplete()
        visibleFragments.clear()
        invisibleFragments.clear()
        disposables.clear()
    }

    /**
     * Updates the visible entry if present, otherwise the invisible one, never both. If the
     * fragment is in neither map, jump is not called and nothing is emitted. Each update emits the
     * whole sorted list for that map.
     */
    fun updateFragmentInfo(fragment: Fragment, jump: (FragmentInfo) -> FragmentInfo) {
        var updated = true

        val visibleBundle = visibleFragments[fragment]
        if (visibleBundle != null) {
            // copy keeps both traces and replaces only the info.
            val newBundle = visibleBundle.copy(fragmentInfo = jump(visibleBundle.fragmentInfo))
            visibleFragments[fragment] = newBundle
            visibleSubject.onNext(visibleFragmentInfos)
        } else {
            updated = false
        }

        if(!updated) {
            val invisibleBundle = invisibleFragments[fragment]
            if (invisibleBundle != null) {
                val newBundle = invisibleBundle.copy(fragmentInfo = jump(invisibleBundle.fragmentInfo))
                invisibleFragments[fragment] = newBundle
                invisibleSubject.onNext(invisibleFragmentInfos)
            }
        }
    }

    /**
     * Pairs a fragment's info with its optional nested fragment trace and custom component
     * tracker.
     */
    data class FragmentBundle(
        val fragmentInfo: FragmentInfo,
        val fragmentTrace: FragmentLifeTrace?,
        val customComponentLifeTrace: ComponentClickTracker?
    )
}
