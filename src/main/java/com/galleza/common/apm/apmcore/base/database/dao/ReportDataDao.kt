/*
 * Stores and reads APM report rows in the report_data table of the database that ApmDatabase hands
 * out. Every public method first fetches that database, and when it is null the method returns
 * null or an empty list without running any SQL. The work runs through runSqlSafely, either as an
 * inline block or as one of the private function objects. Each of these builds its own SQL and
 * maps the cursor rows to ReportData with queryObjects. Inserts and updates turn the row into
 * ContentValues with toContentValues.
 */
package com.galleza.common.apm.apmcore.base.database.dao

import android.database.sqlite.SQLiteDatabase
import app.apm.util.queryObjects
import app.apm.util.runSqlSafely
import app.apm.util.toContentValues
import apm.cache.database.ApmDatabase
import com.galleza.common.apm.apmcore.base.database.tables.ReportData

class ReportDataDao  {

    fun delete(vararg ids: String) {
        runSqlSafely(getDatabase() ?: return) {
            // Each id is bound as a parameter rather than spliced into the statement
            execSQL("DELETE FROM report_data WHERE id IN (${ids.joinToString { "?" }});", ids)
        }
    }

    fun getReportData(limit: Int): List<ReportData> {
        // Returns an empty list when there is no database or runSqlSafely yields null.
        return runSqlSafely(getDatabase() ?: return emptyList()) {
            // The limit is clamped to at least one, so a limit of 0 or -5 becomes LIMIT 1, and
            // ordering by id returns the lowest ids first.
            rawQuery("SELECT * FROM report_data ORDER BY id LIMIT ${maxOf(1, limit)}", null).use {
                queryObjects(it, ReportData::class.java)
            }
        } ?: emptyList()
    }

    fun count(): Long? = getDatabase()?.let { runSqlSafely(it, CountQuery) }

    fun insert(data: ReportData): Long? = getDatabase()?.let { runSqlSafely(it, InsertReportStatement(data)) }

    /**
     * A ReportData without an id yields null and never reaches the database.
     */
    fun update(data: ReportData): Int? = data.id?.let { id -> getDatabase()?.let { runSqlSafely(it, UpdateReportStatement(data, id)) } }

    fun getReportDataByType(types: Array<String>, limit: Int): List<ReportData> =
        getDatabase()?.let { runSqlSafely(it, ReportDataByTypeQuery(types, limit)) } ?: emptyList()

    fun getDatabase(): SQLiteDatabase? {
        return ApmDatabase.getDatabase()
    }

    private class InsertReportStatement(
        private val reportData: ReportData
    ) : (SQLiteDatabase) -> Long {
        override fun invoke(db: SQLiteDatabase): Long {
            val content = reportData.toContentValues(ReportData::class.java)
            // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails.
            return db.insert("report_data", null, content)
        }
    }

    private class UpdateReportStatement(private val data: ReportData, private val id: Long) :
        (SQLiteDatabase) -> Int {
        override fun invoke(db: SQLiteDatabase): Int {
            val content = data.toContentValues(ReportData::class.java)
            // The id is bound as its decimal string, and the result is the number of rows changed.
            return db.update("report_data", content, "id = ?", arrayOf("$id"))
        }

    }

    /**
     * The limit is clamped the same way as in getReportData, so a limit of 0 gives LIMIT 1.
     */
    private class ReportDataByTypeQuery(private val types: Array<String>, private val limit: Int) :
        (SQLiteDatabase) -> List<ReportData> {
        override fun invoke(db: SQLiteDatabase): List<ReportData> {
            // Each type is bound as a parameter rather than quoted into the query
            val selection = types.joinToString { "?" }
            return db.rawQuery(
                "SELECT * FROM report_data WHERE type IN ($selection) LIMIT ${maxOf(1, limit)}", types
            ).use {
                queryObjects(it, ReportData::class.java)
            }
        }
    }

    private object DeleteAllStatement : (SQLiteDatabase) -> Unit {
        override fun invoke(db: SQLiteDatabase) {
            db.execSQL("DELETE FROM report_data")
        }
    }

    private object CountQuery : (SQLiteDatabase) -> Long {
        override fun invoke(db: SQLiteDatabase): Long {
            val countQuery = "SELECT count(*) FROM report_data"
            return db.rawQuery(countQuery, null).use {
                // count(*) always yields exactly one row, so column 0 of the first row holds the
                // total.
                it.moveToFirst()
                it.getLong(0)
            }
        }
    }

}
