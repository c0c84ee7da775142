/*
 * Runs the probe tasks of one radar configuration one after another on a scheduler and reports
 * when the run ends. detect builds an ordered queue of ICMP, TCP, HTTP and traceroute tasks from
 * whichever sub-configs are present. detectNext then takes one task per step, starts it one second
 * later, and calls itself again from that task's callback. The volatile stopped flag and
 * currentTask are shared between the scheduler thread and stop(). stop() halts the running task
 * and keeps the chain from moving on.
 */
package com.wellara.luban.radar.excutor

import com.wellara.luban.radar.config.model.RadarConfigModel
import com.wellara.luban.radar.core.http.HttpPingDetectTask
import com.wellara.luban.radar.core.icmp.IcmpPingDetectTask
import com.wellara.luban.radar.core.scheduler.Schedulers
import com.wellara.luban.radar.core.task.DetectCallback
import com.wellara.luban.radar.core.task.RadarDetectTask
import com.wellara.luban.radar.core.tcp.TcpPingDetectTask
import com.wellara.luban.radar.core.traceroute.TraceRouteDetectTask
import com.quavatro.ingkee.logger.IKLog
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * The same scheduler spaces out the steps here and is also handed to every task built in
 * buildTasks.
 */
internal class RadarDetectExecutor(private val scheduler: ScheduledExecutorService = Schedulers.DEFAULT_PROVIDER.invoke()) {

    /**
     * 测试是否被外部强制停止，默认为false，直到当[RadarDetectExecutor.stop]被调用才被翻为true
     */
    @Volatile
    private var stopped = false

    /**
     * 当前正在被拨测的服务
     */
    @Volatile
    private var currentTask: RadarDetectTask? = null

    fun detect(configModel: RadarConfigModel, onFinish: () -> Unit) {
        IKLog.i("LuBanRadar", "执行拨测, 配置=$configModel")
        if (!configModel.enable) {
            onFinish()
            return
        }

        // Since stopped is only ever set and never cleared, every detect call after stop()
        // finishes at once without building tasks.
        if (stopped) {
            IKLog.i("LuBanRadar", "停止拨测执行, 配置=$configModel")
            onFinish()
            return
        }

        // One start time is taken here and passed to every task in this run, so all tasks of a run
        // share it.
        detectNext(buildTasks(configModel).iterator(), 0, System.currentTimeMillis()) {
            IKLog.i("LuBanRadar", "拨测任务已经完成")
            onFinish()
        }
    }

    /**
     * @param startTime 任务开始时间，以字符串形式传给每个拨测任务
     */
    private fun detectNext(iterator: Iterator<RadarDetectTask>, index: Long, startTime: Long, onFinish: () -> Unit) {
        if (!iterator.hasNext()) {
            onFinish()
            return
        }
        // stopped is checked here before scheduling and again inside the runnable, because stop()
        // may be called during the one-second delay.
        if (stopped) {
            IKLog.i("LuBanRadar", "终止拨测执行")
            onFinish()
            return
        }

        scheduler.schedule(object : Runnable {
            override fun run() {
                if (stopped) {
                    IKLog.i("LuBanRadar", "终止拨测执行")
                    onFinish()
                    return
                }
                val task = iterator.next()
                // 开始拨测, 直到该次拨测完成前, currentTask 一直会指向此时拨测的任务
                currentTask = task
                IKLog.i("LuBanRadar", "开始执行${task.type} 类型的拨测任务")

                // Both callbacks clear currentTask and move on to the next task, so an interrupted
                // task does not end the run. The next step's stopped check decides whether the run
                // continues.
                task.startDetect(startTime.toString(), object : DetectCallback {
                    override fun onInterrupted(msg: String) {
                        currentTask = null
                        IKLog.w("LuBanRadar", "${task.type} 的拨测任务执行中断，因为：$msg")
                        detectNext(iterator, index, startTime, onFinish)
                    }

                    override fun onCompleted() {
                        currentTask = null
                        IKLog.i("LuBanRadar", "${task.type} 类型的拨测任务已经全部执行完成")
                        detectNext(iterator, index, startTime, onFinish)
                    }
                })
            }
        }, 1, TimeUnit.SECONDS)
    }

    private fun buildTasks(model: RadarConfigModel): TaskQueue {
        val tasks = TaskQueue()
        // A null name becomes an empty id shared by all tasks of this run.
        val taskId = model.dialRadarName ?: ""
        model.icmpPingConfigModel?.let { icmpPingConfigModel ->
            tasks.add(IcmpPingDetectTask(icmpPingConfigModel, taskId, scheduler))
        }

        model.tcpPingConfigModel?.let { tcpPingConfigModel ->
            tasks.add(TcpPingDetectTask(tcpPingConfigModel, taskId, scheduler))
        }

        model.httpPingConfigModel?.let { httpPingConfigModel ->
            tasks.add(HttpPingDetectTask(httpPingConfigModel, taskId, scheduler))
        }

        // 最后执行 TraceRoute 拨测任务
        model.traceRouteConfigModel?.let { traceRouteConfigModel ->
            tasks.add(TraceRouteDetectTask(traceRouteConfigModel, taskId, scheduler))
        }
        return tasks
    }

    /**
     * Only the running task is stopped directly. Tasks still queued are skipped by the stopped
     * checks in detectNext.
     */
    fun stop() {
        stopped = true
        currentTask?.stop()
    }

    /**
     * Singly linked FIFO queue in which tail holds the first node and head the last: add appends
     * at head, and iteration starts from tail. Example: adding ICMP then TCP gives tail=ICMP and
     * head=TCP, and they are iterated ICMP, then TCP.
     */
    private class TaskQueue : Iterable<RadarDetectTask> {
        private class TaskNode(val task: RadarDetectTask, var next: TaskNode?)

        private class TaskIterator(private var current: TaskNode?) : Iterator<RadarDetectTask> {
            override fun hasNext() = current != null

            override fun next(): RadarDetectTask {
                // Throws instead of returning null once the queue is used up. detectNext calls
                // hasNext before every next, so it never reaches this.
                if (current == null) {
                    throw IllegalArgumentException("已经没有更多了，请先通过hasNext判断是否有更多任务")
                }
                val current = current
                val model = current!!.task
                this.current = current.next
                return model
            }
        }

        private var tail: TaskNode? = null
        private var head: TaskNode? = null

        private var size = 0

        fun add(task: RadarDetectTask) {
            val newNode = TaskNode(task, null)
            // tail is null only while the queue is empty, so the first add sets both ends to the
            // same node.
            if (tail == null) {
                tail = newNode
                head = newNode
            } else {
                head!!.next = newNode
                head = newNode
            }
            size++
        }

        override fun iterator(): Iterator<RadarDetectTask> {
            return TaskIterator(tail)
        }
    }
}
