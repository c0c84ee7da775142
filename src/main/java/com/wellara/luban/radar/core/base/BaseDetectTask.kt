/*
 * Runs one probe per address, in order. start checks that the task is idle, enabled and has
 * addresses, resets the counter and calls scheduleDetectTask. That method schedules performProbe
 * on the shared ScheduledExecutorService. Each onComplete increments executedCount and schedules
 * the next probe, so probes never overlap, and every probe after the first waits params.interval
 * seconds. The chain reports onSuccess once the counter reaches the address count, or onFailure
 * once stop has set the flag.
 */
package com.wellara.luban.radar.core.base

import com.quavatro.ingkee.logger.IKLog
import radar.sdk.core.api.detect.task.DetectCallback
import radar.sdk.core.api.detect.task.RadarDetectTask
import radar.sdk.core.api.detect.util.HostListUtils
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * 拨测任务基类, 按地址列表依次调度探测.
 */
abstract class BaseDetectTask<T : BaseConfigModel>(
    private val params: T,           // 从配置中传入的拨测任务参数
    private val dialRadarName: String,          // 拨测雷达名称
    private val scheduler: ScheduledExecutorService
): RadarDetectTask {

    /**
     * 是否已停止, 拨测是一个异步任务, 所以有可能结束过程中被外部停止.
     */
    @Volatile
    private var stopped = false

    /**
     * 是否空闲, 同一个拨测任务不允许并行执行.
     */
    private var idle = true

    /**
     * Counts the probes finished in the current run and also serves as the index into addresses.
     */
    private val executedCount = AtomicInteger(0)

    // 根据 hosts 与总拨测次数生成的拨测地址列表
    private val addresses: List<String> = HostListUtils.expandHosts(params.hosts, params.total)

    /**
     * 执行探测逻辑, 完成后调用 onComplete
     */
    abstract fun performProbe(
        address: String,
        probeParams: T,
        parentTaskTag: String,
        onComplete: () -> Unit
    )

    /**
     * One-based attempt number used in logs; with 0 probes finished it returns 1.
     */
    fun getCurrentAttempt(): Int = executedCount.get() + 1

    override fun start(parentTaskTag: String, callback: DetectCallback) {
        if (!idle) {
            return callback.onFailure("任务进行中")
        }
        if (!params.open) {
            return callback.onFailure("任务开关未打开")
        }
        if (addresses.isEmpty()) {
            return callback.onFailure("拨测地址列表为空，或者总拨测次数为0")
        }
        idle = false
        executedCount.set(0)
        scheduleDetectTask(parentTaskTag, callback)
    }

    @Synchronized
    private fun scheduleDetectTask(parentTaskTag: String, callback: DetectCallback) {
        val index = executedCount.get()
        if (index == addresses.size) { // 最后一个拨测已经执行完毕
            idle = true
            return callback.onSuccess()
        }
        if (stopped) {
            idle = true
            return callback.onFailure("此拨测任务已被停止")
        }
        if (index > addresses.size) {
            IKLog.d(getLogTag(), "无效拨测任务: index=$index $parentTaskTag")
            return callback.onFailure("拨测任务索引异常")
        }
        val address = addresses[index]
        // With interval 5 and three addresses, the first probe runs at once and each later one
        // runs 5 s after the previous probe completes.
        val delaySeconds = if (index == 0) 0L else params.interval
        // 第一个拨测不延迟, 其余拨测延迟 delaySeconds 秒
        scheduler.schedule({
            IKLog.d(getLogTag(), "开始探测[${getTaskName()}]第 ${getCurrentAttempt()} 个地址：$address")
            performProbe(address, params, parentTaskTag) { // onComplete
                executedCount.incrementAndGet()
                scheduleDetectTask(parentTaskTag, callback)
            }
        }, delaySeconds, TimeUnit.SECONDS)
    }

    fun getDialRadarName(): String {
        return dialRadarName
    }

    fun getParams(): T {
        return params
    }

    fun getLogTag(): String {
        return "LuBanRadar-" + getTaskName()
    }

    /**
     * Only sets the flag, so a probe already scheduled still runs; the chain ends at its next
     * scheduleDetectTask call.
     */
    override fun stop(){
        stopped = true
    }
    
}
