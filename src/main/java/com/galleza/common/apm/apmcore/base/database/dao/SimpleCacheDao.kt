/*
 * Stores cache records in the simple_cache table, grouped by cache_type, and caps how many rows
 * each type keeps. Each method goes through the database getter and does nothing, or returns an
 * empty list or -1, when it is null. insert trims the oldest rows through deleteByMaxSize before
 * adding new ones. deleteByMaxSize either clears the type or counts it with queryCacheSize before
 * deleting.
 */
package com.galleza.common.apm.apmcore.base.database.dao

import android.database.sqlite.SQLiteDatabase
import app.apm.util.toContentValues
import app.apm.util.runSqlSafely
import apm.cache.database.ApmDatabase
import com.galleza.common.apm.apmcore.base.database.tables.SimpleCache

class SimpleCacheDao {

    fun insert(caches: List<SimpleCache>, maxCache: Int? = null): List<Long> {
        if (caches.isEmpty()) return emptyList()
        return database?.let { db ->
            runSqlSafely(db) {
                val cacheSize = caches.size
                val finalCoaches = if (maxCache != null && maxCache > 0) {
                    // Trims old rows so that the old and new rows together fit the cap, using the
                    // first record's type for the whole batch. For example, maxCache 10 with 3 new
                    // rows keeps the 7 newest old rows. With 15 new rows the size is -5, so the
                    // type is cleared and only the last 10 new rows are kept.
                    deleteByMaxSize((maxCache - cacheSize), caches[0].cacheType)
                    if (maxCache < cacheSize) {
                        caches.takeLast(maxCache)
                    } else {
                        caches
                    }
                } else {
                    caches
                }

                // Each result is the row id from SQLiteDatabase.insert, which is -1 for a row that
                // failed to insert.
                finalCoaches.map { it.toContentValues(SimpleCache::class.java) }
                    .map { db.insert("simple_cache", null, it) }
            }
        } ?: emptyList()
    }

    fun cleanByCacheType(cacheType: String) {
        database?.let { db ->
            runSqlSafely(db) {
                db.execSQL("DELETE FROM simple_cache WHERE cache_type=?", arrayOf(cacheType))
            }
        }
    }

    /**
     * 删除按照升序排列后，最前面的 size-[maxSize] 条记录
     */
    fun deleteByMaxSize(maxSize: Int, type: String) {
        database?.let { db ->
            runSqlSafely(db) {
                when {
                    maxSize <= 0 -> cleanByCacheType(type)
                    else -> {
                        val size = queryCacheSize(type)
                        if (size > maxSize) {
                            // Rows with equal create_time are ordered by rowid, so at most maxSize rows remain.
                            val deleteSql = "DELETE FROM simple_cache WHERE cache_type=? " +
                                "AND rowid NOT IN (SELECT rowid FROM simple_cache WHERE cache_type=? ORDER BY create_time DESC, rowid DESC LIMIT ?)"
                            db.execSQL(deleteSql, arrayOf(type, type, "$maxSize"))
                        }
                    }
                }
            }
        }
    }

    fun queryCacheSize(cacheType: String): Int = database?.let { db ->
        var count = -1
        runSqlSafely(db) {
            // GROUP BY returns no row when the type has no entries, so an empty type reports -1
            // rather than 0.
            db.rawQuery(
                "SELECT COUNT(*) AS cache_size FROM simple_cache WHERE cache_type = ? GROUP BY cache_type",
                arrayOf(cacheType)
            ).use { cursor ->
                if (cursor.moveToNext()) {
                    cursor.getColumnIndex("cache_size").let { index ->
                        if (!cursor.isNull(index)) {
                            count = cursor.getInt(index)
                        }
                    }
                }
            }
        }
        count
    } ?: -1

    /**
     * The getter reads the database again on each access, so callers see whatever ApmDatabase
     * currently returns.
     */
    val database: SQLiteDatabase?
        get() = ApmDatabase.getDatabase()

}
