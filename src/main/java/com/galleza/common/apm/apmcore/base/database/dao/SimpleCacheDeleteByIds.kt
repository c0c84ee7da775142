/*
 * Deletes every simple_cache row whose id is in the given array and returns the number of rows
 * removed.
 */
package com.galleza.common.apm.apmcore.base.database.dao

import android.database.sqlite.SQLiteDatabase

internal class SimpleCacheDeleteByIds(private val ids: LongArray) : (SQLiteDatabase) -> Int {
	override fun invoke(db: SQLiteDatabase): Int {

		val idsString = ids.joinToString(", ")
		val selection = "id IN ($idsString)"
		return db.delete("simple_cache", selection, emptyArray())

	}

}
