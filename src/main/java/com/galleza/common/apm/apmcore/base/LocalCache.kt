/*
 * Buffers string entries keyed by creation time for one category, either writing each one straight
 * to the SimpleCacheDao table or, when memoryThreshold is positive, holding them in a concurrent
 * map and moving them to the database in bulk once the map fills up. loadCaches flushes the map
 * before querying, so buffered entries are included in the batch it returns. Callers then pass the
 * returned ids to deleteByIds. count adds the stored rows to the entries still in memory.
 */
package com.galleza.common.apm.apmcore.base

import com.galleza.common.apm.apmcore.base.database.dao.SimpleCacheDao
import com.galleza.common.apm.apmcore.base.database.tables.SimpleCache
import com.quavatro.ingkee.logger.IKLog
import java.util.concurrent.ConcurrentHashMap

/**
 * A limit of zero or less makes every dao insert receive null instead of a limit, and a
 * memoryThreshold of zero or less turns the memory buffer off.
 */
internal class LocalCache(
        private val cacheType: String,
        private val limit: Int = -1,
        private val batchSize: Int = 50,
        private val memoryThreshold: Int = 0
) {

    private val dao by lazy { SimpleCacheDao() }

    /**
     * Entries are keyed by createTime, so a second entry with the same time replaces the first
     * before it ever reaches the database.
     */
    private val memoryCache by lazy { ConcurrentHashMap<Long/*key*/, String/*value*/>() }

    fun clear2() {
        dao.deleteByCategory(cacheType)
        memoryCache.clear()
    }

    /**
     * A negative count from the dao is treated as zero before the memory entries are added.
     */
    fun count(): Int = dao.countByCategory(cacheType).coerceAtLeast(0) + memoryCache.size

    /**
     * Returns the ids from insertToDb, or an empty list when buffering is off or the map is empty.
     */
    fun flushMemory(): List<Long> {
        return if (memoryThreshold > 0 && memoryCache.size > 0) {
            // Snapshots the map and then removes only the snapshotted keys, so entries put by
            // other threads after the snapshot stay in memory for a later flush.
            val caches = memoryCache.toList().map {
                SimpleCache(
                        createTime = it.first,
                        category = cacheType,
                        content = it.second
                )
            }
            caches.forEach {
                memoryCache.remove(it.createTime)
            }
            insertToDb(caches)
        } else emptyList()
    }

    fun loadCaches(): List<Pair<Long, String>> {
        flushMemory()
        // Rows without an id are dropped, and at most batchSize pairs come back.
        return dao.queryByCategory(cacheType, batchSize).mapNotNull {
            it.id?.to(it.content)
        }
    }

    /**
     * Negative ids are filtered out, so the -1 failure and -2 in-memory markers delete nothing;
     * for example, [5, -2, 7] deletes only rows 5 and 7.
     */
    fun deleteByIds(ids: List<Long>): Int = dao.deleteByIds(*ids.filter { it >= 0 }.toLongArray())

    fun insert(createTime: Long, content: String): Long {
        return if (memoryThreshold <= 0) {
            val cache = SimpleCache(
                    category = cacheType,
                    createTime = createTime,
                    content = content
            )
            dao.insert(cache, if (limit > 0) limit else null).also {
                if (it == -1L) IKLog.e("APM", "", Throwable("Insert local cache db fail: key=$createTime, content=$content"))
            }
        } else {
            // With a threshold of 3 and 3 entries already buffered, the map is flushed first and
            // then holds only the new entry.
            if (memoryCache.size >= memoryThreshold) {
                flushMemory()
            }
            memoryCache.put(createTime, content)
            // -2 marks a value kept in memory only
            -2L
        }
    }

    /**
     * In database mode each returned -1 is logged as a failed insert.
     */
    fun insertAll(createTimeAndValues: List<Pair<Long, String>>): List<Long> {
        return if (memoryThreshold <= 0) {
            dao.insertAll(
                    createTimeAndValues.map {
                        SimpleCache(
                                category = cacheType,
                                createTime = it.first,
                                content = it.second
                        )
                    },
                    if (limit > 0) limit else null
            ).onEach {
                if (it == -1L) {
                    IKLog.e("APM", "", Throwable("Insert local cache db fail"))
                }
            }
        } else {
            // Once buffered and incoming entries together reach the threshold, everything goes to
            // the database in one call, with the flushed memory entries placed ahead of the
            // inputs.
            if (createTimeAndValues.size + memoryCache.size >= memoryThreshold) {
                val memoryCaches = memoryCache.toList().map {
                    SimpleCache(
                            category = cacheType,
                            createTime = it.first,
                            content = it.second
                    )
                }
                memoryCaches.forEach {
                    memoryCache.remove(it.createTime)
                }
                val inputCaches = createTimeAndValues.map {
                    SimpleCache(
                            category = cacheType,
                            createTime = it.first,
                            content = it.second
                    )
                }
                insertToDb(memoryCaches + inputCaches)

            } else {
                // Below the threshold each input is buffered and reported as -2.
                createTimeAndValues.map {
                    memoryCache[it.first] = it.second
                    -2L
                }
            }
        }
    }

    private fun insertToDb(caches: List<SimpleCache>): List<Long> {
        return dao.insertAll(
                caches,
                if (limit > 0) limit else null
        )
    }
}
