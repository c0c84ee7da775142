/*
 * Tracks dialog show, click and dismiss events for one activity and publishes sorted lists of
 * showing and dismissed dialogs. A global lifecycle listener, registered by startTracing, keeps
 * only dialogs whose window manager is this activity's. On show, setup is posted to the dialog's
 * decor view: it builds a record, hooks click listeners, then fills in the dialog text on the
 * background executor. Clicks and dismissals replace immutable DialogInfo copies under a lock on
 * traceBundles, push snapshots through serialized subjects and report events. release unregisters
 * the listener, frees click resources and completes both streams.
 */
package com.wellara.behaviortrace.traces.dialog

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.SystemClock
import android.view.View
import com.wellara.behaviortrace.models.ActivityInfo
import com.wellara.behaviortrace.models.DialogInfo
import com.wellara.behaviortrace.utils.collectText
import com.wellara.behaviortrace.utils.createClickInfo
import com.wellara.behaviortrace.utils.scanClickListeners
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject
import java.lang.ref.WeakReference
import java.util.Deque
import java.util.concurrent.Executor
import java.util.concurrent.LinkedBlockingDeque
import trace.support.core.dialog.ClickDelegate
import trace.support.core.dialog.OriginClassName
import trace.support.core.dialog.OriginClassProvider
import trace.support.core.dialog.info.toFinished
import trace.support.core.dialog.monitor.DialogLifecycleListener
import trace.support.core.dialog.report.TraceReporter
import trace.support.core.events.TraceEvents
import trace.support.core.rx.DisposableScope
import trace.support.core.rx.createDisposableScope
import trace.support.core.util.ScanHandle
import trace.support.core.util.TraceMap

/**
 * The activity supplies the window manager used to filter dialogs, and activityInfo is attached to
 * shown and dismissed events; disposable handling is delegated to the scope from
 * createDisposableScope.
 */
class DialogLifeTrace(
    private val activityInfo: ActivityInfo,
    private val activity: Activity,
    private val isRecordingDismissed: Boolean,//是否记录已关闭的弹框
    private val backgroundExecutor: Executor//事件后台处理线程
): DisposableScope by createDisposableScope() {

    /**
     * Per-dialog state keyed by Dialog; bundle replacement and removal lock on this map, while
     * containsKey checks and list snapshots read it without the lock.
     */
    private val traceBundles: MutableMap<Dialog, DialogTraceBundle> = TraceMap()
    /**
     * Filled only when isRecordingDismissed is true; a blocking deque because the listener
     * callbacks and backgroundExecutor both add and remove entries.
     */
    private val dismissedDialogs: Deque<DialogInfo> = LinkedBlockingDeque()
    /**
     * Serialized because onNext is called from the listener callbacks and from backgroundExecutor
     * tasks.
     */
    private val showingDialogsSubject = PublishSubject.create<List<DialogInfo>>().toSerialized()//当前显示的dialog数据
    private val dismissedDialogsSubject = PublishSubject.create<List<DialogInfo>>().toSerialized()//已经关闭的dialog数据

    private val dialogListener = object : DialogLifecycleListener {

        override fun onDismiss(dialog: Dialog) {
            // Dialogs with no bundle are skipped, including ones dismissed before the posted setup
            // in onShow ran; onShow finishes those itself.
            if (dialog.context.getSystemService(Context.WINDOW_SERVICE) !== activity.windowManager||
               !traceBundles.containsKey(dialog)) return
            // Removing under the lock decides ownership: if a concurrent call already removed the
            // bundle, this one returns and nothing is reported twice.
            val traceBundle = synchronized(traceBundles) { traceBundles.remove(dialog) }?:return
            val finishedDialogInfo = traceBundle.dialogInfo.toFinished()
            // Stops click capture for this dialog before the dismissal is published.
            traceBundle.clickDelegates.forEach(ClickDelegate::release)
            traceBundle.clickScanListeners.cancel()
            //检测是否需要记录关闭的弹框
            if (isRecordingDismissed) {
                dismissedDialogs.add(finishedDialogInfo)
                dismissedDialogsSubject.onNext(getDismissedDialogs())
            }
            // Observers receive the whole list re-sorted by showTime, not a delta.
            showingDialogsSubject.onNext(getShowingDialogs())
            TraceReporter.report(TraceEvents.dialogDismissed(activityInfo, finishedDialogInfo))
        }

        override fun onShow(dialog: Dialog,showTime:Long) {
            // Skips dialogs that are already tracked, so a repeated show of the same instance does
            // not create a second bundle.
            if (dialog.context.getSystemService(Context.WINDOW_SERVICE) !== activity.windowManager||
                traceBundles.containsKey(dialog)) return

            // The callbacks below hold only this weak reference, not the dialog itself.
            val dialogWeak = WeakReference(dialog)
            dialog.window?.decorView?.apply {
                // Setup runs later on the view's thread; enterTime is taken then, so with showTime
                // 1000 and enterTime 1040 the setup delay is 40 ms.
                post {
                    val enterClassName = if (dialog is OriginClassName) dialog.className else dialog.javaClass.name
                    val enterTime = SystemClock.uptimeMillis()
                    val originClass = (dialog as? OriginClassProvider)?.originClass()
                    val unitTag = activityInfo.rootId
                    // Text starts empty and is set by the background task below.
                    val enterInfo = DialogInfo(enterClassName, showTime, enterTime, "", unitTag = unitTag, originClass = originClass)

                    val clickDelegates = LinkedBlockingDeque<ClickDelegate>()
                    //全页面元素点击扫描该弹框全部子元素，监听弹框内部现有元素的点击事件
                    val clickScanListeners = scanClickListeners(
                        this, backgroundExecutor,{
                            // Delegates gathered here are released in onDismiss or release.
                            clickDelegates.add(it)
                        },{
                            // False once the dialog is collected or no longer showing.
                            dialogWeak.get()?.isShowing?:false
                        }
                    ){ view: View ->
                        dialogWeak.get()?.let {dialog ->
                            backgroundExecutor.execute {
                                val clickInfo = createClickInfo(view)
                                // Read-modify-write under the lock appends the click to the latest
                                // record, so a concurrent text update is not lost.
                                val dialogInfo = synchronized(traceBundles) {
                                    traceBundles[dialog]?.let { traceBundle ->
                                        traceBundle.dialogInfo.copy(
                                            clickInfos = traceBundle.dialogInfo.clickInfos + clickInfo
                                        ).also {
                                            traceBundles[dialog] = traceBundle.copy(dialogInfo = it)
                                        }
                                    }
                                }
                                // Null means onDismiss removed the bundle between the click and
                                // this task.
                                if (dialogInfo != null) {
                                    showingDialogsSubject.onNext(getShowingDialogs())
                                    TraceReporter.report(TraceEvents.dialogClicked(dialogInfo, clickInfo))
                                } else if (isRecordingDismissed) {
                                    //弹框已关闭时，把点击补记到最后一条同显示时间的关闭记录上
                                    dismissedDialogs.lastOrNull { it.showTime == showTime }?.apply {
                                        // Remove then add moves the updated record to the tail;
                                        // matching is by showTime only, so with two dismissed
                                        // records both shown at 1000 the later one gets the click.
                                        dismissedDialogs.remove(this)
                                        val mDialogInfo = copy(clickInfos = clickInfos + clickInfo)
                                        dismissedDialogs.add(mDialogInfo)
                                        dismissedDialogsSubject.onNext(getDismissedDialogs())
                                        TraceReporter.report(TraceEvents.dialogClicked(mDialogInfo, clickInfo))
                                    }

                                }
                            }
                        }
                    }
                    // The dialog becomes tracked only here; before this, onDismiss ignores it.
                    traceBundles[dialog] = DialogTraceBundle(enterInfo, clickDelegates, clickScanListeners)
                    // If the dialog closed before this post ran, its onDismiss returned early, so
                    // it is finished here to release delegates and record it.
                    if (!dialog.isShowing) onDismiss(dialog)

                    backgroundExecutor.execute {
                        val currentDialog = dialogWeak.get()
                        // Unlocked pre-check: if onDismiss already removed the bundle, no shown
                        // event is reported.
                        val dialogTraceBundle = traceBundles[currentDialog]
                        if (currentDialog != null && dialogTraceBundle != null) {
                            //检测弹框内部元素，生成弹框标识
                            val text = collectText(this)
                            val dialogInfo = synchronized(traceBundles) {
                                traceBundles[currentDialog]?.let { latest ->
                                    latest.dialogInfo.copy(text = text).also {
                                        traceBundles[currentDialog] = latest.copy(dialogInfo = it)
                                    }
                                }
                            }
                            if (dialogInfo != null) {
                                showingDialogsSubject.onNext(getShowingDialogs())
                                TraceReporter.report(TraceEvents.dialogShown(activityInfo, dialogInfo))
                            }
                        }
                    }
                }
            }
        }

    }

    //获取已经关闭的弹框
    private fun getDismissedDialogs(): List<DialogInfo> = dismissedDialogs.sortedBy { it.showTime }

    //获取当前显示的弹框
    private fun getShowingDialogs(): List<DialogInfo> = traceBundles.map { it.value.dialogInfo }.sortedBy { it.showTime }

    /**
     * 返回dialog关闭结果流
     * @return Observable<dismissDialog>
     */
    fun getDismissedDialogsObservable(): Observable<List<DialogInfo>> = dismissedDialogsSubject

    /**
     * 返回当前显示的dialog结果流
     * @return Observable<enterDialog>
     */
    fun getShowingDialogsObservable(): Observable<List<DialogInfo>> = showingDialogsSubject

    fun startTracing(){
        // No callbacks arrive until this registration.
        DialogLifecycleListener.addListener(dialogListener)
    }

    fun stopTracing(){
        // Identical to release.
        release()
    }

    fun release(){
        DialogLifecycleListener.removeListener(dialogListener)
        // Frees each tracked dialog's resources without reporting dismissal events.
        traceBundles.forEach {
            it.value.clickDelegates.forEach(ClickDelegate::release)
            it.value.clickScanListeners.cancel()
        }
        traceBundles.clear()
        dismissedDialogs.clear()
        // Completed subjects end both streams for subscribers and ignore any later onNext.
        showingDialogsSubject.onComplete()
        dismissedDialogsSubject.onComplete()
        disposables().c()
    }

    /**
     * Current immutable record plus the resources freed on dismiss; updates replace it via copy,
     * which keeps the same delegates deque and scan handle.
     */
    data class DialogTraceBundle(
        val dialogInfo: DialogInfo,
        val clickDelegates: Deque<ClickDelegate>,
        val clickScanListeners: ScanHandle
    )

}
