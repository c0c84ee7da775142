package com.galleza.common.apm.apmcore.base.database.dao

import android.database.sqlite.SQLiteDatabase
import app.apm.util.ApmUtils
import com.galleza.common.apm.apmcore.base.database.tables.SimpleCache

internal class SimpleCacheDaoInsert1(private val maxCache: Int?, private val cache: SimpleCache, private val dao: SimpleCacheDao) : (SQLiteDatabase) -> Long {
	override fun invoke(db: SQLiteDatabase): Long {
		// A positive maxCache trims the type before inserting, through runInTransaction. Otherwise
		// the row is inserted with no trimming.
		if (maxCache != null && maxCache > 0) {
			return ApmUtils.runInTransaction(db, dbAction = SimpleCacheDaoInsert11(dao, maxCache, cache))
		} else {
			return db.insert("simple_cache", null, ApmUtils.toContentValues(cache, SimpleCache::class.java))
		}
	}

}
