/*
 * Trims the type to its maxCache - 1 newest rows before inserting, so at most maxCache remain. For
 * example, 10 keeps 9 old rows plus this one, and 1 clears the type.
 */
package com.galleza.common.apm.apmcore.base.database.dao

import android.database.sqlite.SQLiteDatabase
import app.apm.util.toContentValues
import com.galleza.common.apm.apmcore.base.database.tables.SimpleCache

internal class SimpleCacheTrimmedInsert(private val dao: SimpleCacheDao, private val maxCache: Int, private val cache: SimpleCache) : (SQLiteDatabase) -> Long {
	override fun invoke(db: SQLiteDatabase): Long {
		dao.deleteByMaxSize(maxCache - 1, cache.cacheType)
		return db.insert("simple_cache", null, cache.toContentValues(SimpleCache::class.java))
	}


}
