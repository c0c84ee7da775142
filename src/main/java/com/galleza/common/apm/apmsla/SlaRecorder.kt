package com.galleza.common.apm.apmsla

import apm.cache.CacheFlusher
import java.util.Deque
import java.util.concurrent.LinkedBlockingDeque

object SlaRecorder {

    @JvmStatic
    val slaCache: CacheFlusher by lazy { CacheFlusher("APM_SLA_RECORDER", maxStoreSize = 500, maxBatchSize = 20) }

    val pendingQueue: Deque<Triple<Long, String, String>> = LinkedBlockingDeque()

    // Negative ids are skipped
    @JvmStatic
    fun deleteByIds(ids: List<Long>): Int = slaCache.dao.run {
        delete(*ids.filter { it >= 0L }.toLongArray())
    }
}
