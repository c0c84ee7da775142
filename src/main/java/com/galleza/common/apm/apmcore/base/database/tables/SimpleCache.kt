/*
 * Maps one row of the simple_cache table: an auto-incremented id, a creation time, a cache type
 * string and the content.
 */
package com.galleza.common.apm.apmcore.base.database.tables

import androidx.annotation.Keep
import apm.cache.database.DbColumn
import apm.cache.database.DbTable

@DbTable(name = SimpleCache.TABLE_NAME)
@Keep
data class SimpleCache(
    @DbColumn(isPrimaryKey = true, autoIncrement = true, name = ID) val id: Long? = null,
    @DbColumn(name = CREATE_TIME) val createTime: Long,
    @DbColumn(name = CACHE_TYPE_FIELD) val cacheType: String,
    @DbColumn(name = CONTENT_FIELD) val content: String
) {
    /**
     * TABLE_NAME stays internal to the module, while the column name constants are public.
     */
    companion object {
        internal const val TABLE_NAME = "simple_cache"
        const val ID = "id"
        const val CREATE_TIME = "create_time"
        const val CACHE_TYPE_FIELD = "cache_type"
        const val CONTENT_FIELD = "content"
    }
}
