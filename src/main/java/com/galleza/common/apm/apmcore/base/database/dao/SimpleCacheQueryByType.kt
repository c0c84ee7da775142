/*
 * Returns the rows of one cache type ordered by create_time ascending, oldest first. A non-null
 * limit caps the count, so a limit of 5 yields the five oldest rows.
 */
package com.galleza.common.apm.apmcore.base.database.dao

import android.database.sqlite.SQLiteDatabase
import app.apm.util.queryObjects
import com.galleza.common.apm.apmcore.base.database.tables.SimpleCache

internal class SimpleCacheQueryByType(private val type: String, private val limit: Int?) : (SQLiteDatabase) -> List<SimpleCache> {
	override fun invoke(db: SQLiteDatabase): List<SimpleCache> {
		return db.query("simple_cache", null, "cache_type=?", arrayOf(type), null, null, "create_time", limit?.toString()).use { cursor -> queryObjects(cursor, SimpleCache::class.java) }
	}

}
