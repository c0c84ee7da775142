/*
 * Inserts one cache row and returns its row id. With a positive maxCache, the type is trimmed and
 * the row is inserted inside a transaction; otherwise the row is inserted directly.
 */
package com.galleza.common.apm.apmcore.base.database.dao

import android.database.sqlite.SQLiteDatabase
import app.apm.util.toContentValues
import app.apm.util.runInTransaction
import com.galleza.common.apm.apmcore.base.database.tables.SimpleCache

internal class SimpleCacheInsert(private val maxCache: Int?, private val cache: SimpleCache, private val dao: SimpleCacheDao) : (SQLiteDatabase) -> Long {
	override fun invoke(db: SQLiteDatabase): Long {
		if (maxCache != null && maxCache > 0) {
			// A null transaction result is reported as -1L, the same value insert returns on
			// failure.
			return runInTransaction(db, body = SimpleCacheTrimmedInsert(dao, maxCache, cache)) ?: -1L
		} else {
			return db.insert("simple_cache", null, cache.toContentValues(SimpleCache::class.java))
		}
	}

}
