/*
 * Holds the shared SLA cache, created lazily, a thread-safe queue of pending triples, and a delete
 * helper over the cache's database.
 */
package com.galleza.common.apm.apmsla

import apm.cache.CacheFlusher
import app.apm.util.runSqlSafely
import com.galleza.common.apm.apmcore.base.database.dao.SimpleCacheDeleteByIds
import java.util.Deque
import java.util.concurrent.LinkedBlockingDeque

object SlaRecorder {

    @JvmStatic
    val slaCache: CacheFlusher by lazy { CacheFlusher("APM_SLA_RECORDER", 500, 20, 0, 0) }

    @JvmField
    val pendingQueue: Deque<Triple<Long, String, String>> = LinkedBlockingDeque()

    // Negative ids are skipped
    @JvmStatic
    fun deleteByIds(ids: List<Long>): Int = slaCache.dao.database?.let {
        // Returns 0 when the cache DAO has no database; otherwise it returns what runSqlSafely
        // gives for the delete.
        runSqlSafely(it, SimpleCacheDeleteByIds(ids.filter { it >= 0L }.toLongArray()))
    } ?: 0
}
