/*
 * Tracks the fragments under one parent. Visible and invisible fragments are kept in two maps of
 * FragmentBundle, and each bundle pairs a FragmentInfo with an optional nested trace for child
 * fragments and an optional component click tracker. Every change to a fragment's info goes
 * through updateFragmentInfo, which replaces the bundle and pushes the freshly sorted list to the
 * matching subject. A click is handled by the deepest owner of the clicked view: the component
 * tracker first, then the child trace, otherwise this fragment. dispose releases nested traces and
 * completes all three subjects.
 */
package com.wellara.behaviortrace.traces.fragment

import android.view.View
import androidx.fragment.app.Fragment
import app.trace.component.ComponentClickTracker
import app.trace.util.WeakKeyMap
import com.wellara.behaviortrace.models.ClickInfo
import com.wellara.behaviortrace.models.FragmentInfo
import com.wellara.behaviortrace.utils.containsView
import behavior.lifecycle.info.change.clickEvent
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
    @JvmField val startTime: Long,
    @JvmField val delayMillis: Long,
    @JvmField val parentName: String,
    @JvmField val enableDestroyedFragments: Boolean,
    @JvmField val enableDestroyedComponents: Boolean,
    @JvmField val enableFragmentTrace: Boolean,
    @JvmField val bgExecutor: Executor,
    @JvmField val parentRootView: WeakReference<View?>
) : SubscriptionOwner by DefaultSubscriptionOwner() {
    @JvmField val visibleFragments = WeakKeyMap<Fragment, FragmentBundle>()
    @JvmField val invisibleFragments = WeakKeyMap<Fragment, FragmentBundle>()
    @JvmField val pendingFragments: Deque<FragmentInfo> = LinkedBlockingDeque()

    /**
     * toSerialized lets onNext be called from several threads without emissions overlapping.
     */
    @JvmField val visibleSubject: Subject<List<FragmentInfo>> = PublishSubject.create<List<FragmentInfo>>().toSerialized()
    @JvmField val invisibleSubject: Subject<List<FragmentInfo>> = PublishSubject.create<List<FragmentInfo>>().toSerialized()
    @JvmField val destroySubject: Subject<List<FragmentInfo>> = PublishSubject.create<List<FragmentInfo>>().toSerialized()

    /**
     * Rebuilt on every read and ordered by createTime, oldest first.
     */
    val invisibleFragmentInfos: List<FragmentInfo>
        get() = invisibleFragments.map { it.value.fragmentInfo }.sortedWith(InvisibleFragmentComparator())

    val visibleFragmentInfos: List<FragmentInfo>
        get() = visibleFragments.map { it.value.fragmentInfo }.sortedWith(VisibleFragmentComparator())

    /**
     * Returns false only when no tracked fragment's view contains the clicked view. If a fragment
     * is in both maps, the invisible bundle wins because putAll overwrites it. The first match in
     * iteration order is used.
     */
    fun handleViewClick(view: View, clickInfo: ClickInfo): Boolean {
        val merged = visibleFragments.toMutableMap().apply {
            putAll(invisibleFragments)
        }
        val fragmentBundle = merged.toList().firstOrNull { (fragment, _) ->
            fragment.view?.containsView(view) ?: false
        }
        if (fragmentBundle != null) {
            val (fragment, bundle) = fragmentBundle
            // The component tracker gets the first chance to claim the click, and then the child
            // trace does. Only when neither claims it is the click added to this fragment's
            // clickInfos and dispatched as an event.
            if (bundle.componentTrace?.recordClick(view, clickInfo) == true) {
                return true
            } else {
                if (bundle.childTrace?.handleViewClick(view, clickInfo) == true) {
                    return true
                } else {
                    updateFragmentInfo(fragment) { info ->
                        info.copy(clickInfos = info.clickInfos.plus(clickInfo))
                    }
                    // Uses the bundle from before the update. Only clickInfos changed, so rootId,
                    // createTime and name are the same.
                    EventDispatcher.dispatchEvent(
                        clickEvent(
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
            return false
        }
    }

    /**
     * Both comparators order by createTime only, so fragments created at the same time keep no
     * defined relative order.
     */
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
     * Nested traces are released first, so the whole tree is torn down. The subjects are completed
     * before the maps are cleared, and after completion any later onNext emits nothing.
     */
    fun dispose() {
        visibleFragments.forEach {
            it.value.componentTrace?.release()
            it.value.childTrace?.dispose()
        }
        invisibleFragments.forEach {
            it.value.componentTrace?.release()
            it.value.childTrace?.dispose()
        }
        visibleSubject.onComplete()
        invisibleSubject.onComplete()
        destroySubject.onComplete()
        visibleFragments.clear()
        invisibleFragments.clear()
        disposables.clear()
    }

    /**
     * Looks in the visible map first and checks the invisible map only when the fragment is not
     * visible. A fragment in neither map never reaches jump and causes no emission. Each update
     * emits the whole sorted list, not only the changed entry.
     */
    fun updateFragmentInfo(fragment: Fragment, jump: (FragmentInfo) -> FragmentInfo) {
        var updated = true

        val visibleBundle = visibleFragments[fragment]
        if (visibleBundle != null) {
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
     * Immutable entry: any change is made by copying it and putting the copy back into its map.
     */
    data class FragmentBundle(
        @JvmField val fragmentInfo: FragmentInfo,
        @JvmField val childTrace: FragmentLifeTrace?,
        @JvmField val componentTrace: ComponentClickTracker?
    )
}
