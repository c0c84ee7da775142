/*
 * Looks up the simple_cache row with the given id, maps the cursor with queryObjects and returns
 * the first object, or null when no row matches.
 */
package com.galleza.common.apm.apmcore.base.database.dao

import android.database.sqlite.SQLiteDatabase
import app.apm.util.queryObjects
import com.galleza.common.apm.apmcore.base.database.tables.SimpleCache

internal class SimpleCacheQueryById(private val id: Long) : (SQLiteDatabase) -> SimpleCache? {
	override fun invoke(db: SQLiteDatabase): SimpleCache? {
		return db.query("simple_cache", null, "id=?", arrayOf("$id"), null, null, null).use { cursor -> queryObjects(cursor, SimpleCache::class.java).getOrNull(0) }
	}

}
