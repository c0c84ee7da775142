/*
 * Overwrites the row with the given id using every column built from the cache object, and returns
 * the number of rows updated, which is zero when the id is absent.
 */
package com.galleza.common.apm.apmcore.base.database.dao

import android.database.sqlite.SQLiteDatabase
import app.apm.util.toContentValues
import com.galleza.common.apm.apmcore.base.database.tables.SimpleCache

internal class SimpleCacheUpdateById(private val cache: SimpleCache, private val id: Long) : (SQLiteDatabase) -> Int {
	override fun invoke(db: SQLiteDatabase): Int {
		return db.update("simple_cache", cache.toContentValues(SimpleCache::class.java), "id=?", arrayOf("$id"))
	}

}
