package com.wellara.luban.radar.core.scheduler

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService

/**
 * 线程池配置类
 */
internal object Schedulers {
    /**
     * 默认提供的线程池
     */
    val defaultProvider: () -> ScheduledExecutorService = {
        Executors.newScheduledThreadPool(2)
    }

}
