/*
 * Describes one row of the report_data table for the annotation-driven database layer, with each
 * property mapped to a column named by a companion constant; type and content are required, the
 * two extra-file columns may be null.
 */
package com.galleza.common.apm.apmcore.base.database.tables

import androidx.annotation.Keep
import apm.cache.database.DbColumn
import apm.cache.database.DbTable

/**
 * The id defaults to null, so a row can be built in code before the table assigns its
 * auto-incremented primary key.
 */
@DbTable(name = ReportData.TABLE_NAME)
@Keep
data class ReportData(
        @DbColumn(name = TYPE_FIELD, nullable = false) val type: String,//上报数据类型
        @DbColumn(name = CONTENT_FIELD, nullable = false) val content: String,//上报数据内容
        @DbColumn(name = EXTRA_FILE_DATA, nullable = true) val extraFileData: String?,//上报数据额外信息的内容
        @DbColumn(name = EXTRA_FILE_URL, nullable = true) val extraFileUrl: String?,//上报数据额外信息的文本文件的位置
        @DbColumn(isPrimaryKey = true, autoIncrement = true, name = ID_FIELD) val id: Long? = null//上报数据 ID
) {
    companion object {
        internal const val TABLE_NAME = "report_data"
        const val ID_FIELD = "id"
        const val TYPE_FIELD = "type"
        const val CONTENT_FIELD = "content"
        const val EXTRA_FILE_URL = "extra_file_url"
        const val EXTRA_FILE_DATA = "extra_file_data"
    }
}
