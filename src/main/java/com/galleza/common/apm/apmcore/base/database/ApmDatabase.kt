/*
 * Keeps one lazily opened SQLiteDatabase for the APM tables, whose schema comes from the annotated
 * SimpleCache and ReportData classes. init creates the helper once, and getDatabase must come
 * after it. getDatabase reopens the connection when the cached one is missing or closed, and
 * returns null on failure instead of throwing. The helper reflects over Table and Column
 * annotations to build CREATE TABLE statements. On any version upgrade it drops every listed table
 * and recreates it, discarding the stored rows.
 */
package com.galleza.common.apm.apmcore.base.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.galleza.common.apm.apmcore.base.database.tables.ReportData
import com.galleza.common.apm.apmcore.base.database.tables.SimpleCache
import com.quavatro.ingkee.logger.IKLog
import ext.apm.core.base.common.support.database.Column
import ext.apm.core.base.common.support.database.Table
import ext.apm.core.base.common.support.database.transactionSafe

/**
 * Database singleton.<br>
 *
 * Thread-safe.
 *
 * Do not forget to call [init] to init database.
 */
internal object ApmDatabase {

    /**
     * Tables are created in this order, and a class without a Table annotation is skipped.
     */
    private val tables: List<Class<*>> = listOf(
            SimpleCache::class.java,
            ReportData::class.java
    )

    @Volatile
    private var helper: ApmDbHelper? = null

    @Volatile
    private var database: SQLiteDatabase? = null

    /**
     * Only the first call takes effect; later calls with another context or isTest are ignored.
     */
    @Synchronized
    fun init(context: Context, isTest: Boolean) {
        if (helper == null) {
            helper = ApmDbHelper(context, isTest)
        }
    }


    @Synchronized
    fun getDatabase(): SQLiteDatabase? {
        var db = database
        if (db == null || !db.isOpen) {
            db = try {
                // Without init the helper is null and checkNotNull throws. The catch below logs
                // that error and returns null, as it does for any open failure.
                checkNotNull(helper?.writableDatabase) { "Sqlite not init." }.also {
                    database = it
                }
            } catch (t: Throwable) {
                IKLog.e("APM", "APM sqlite open connection fail.", t)
                null
            }
        }
        return db
    }

    /**
     * The file name depends on isTest, and the version is 3; raising that number triggers
     * onUpgrade and a full rebuild.
     */
    private class ApmDbHelper(context: Context,
                              isTest: Boolean) : SQLiteOpenHelper(
            context,
            if (isTest) "IKApmTest.db" else "IKApmRelease.db",
            null,
            3
    ) {

        init {
            // Write-ahead logging is turned off for this connection.
            setWriteAheadLoggingEnabled(false)
        }

        private fun createTables(database: SQLiteDatabase, tables: List<Class<*>>) {
            database.transactionSafe {
                // Only fields carrying a Column annotation become columns, in the order given by
                // declaredFields.
                for (table in tables) {
                    (table.annotations.firstOrNull { it is Table } as? Table)?.also { tb ->
                        val usefulFields = table.declaredFields
                                .mapNotNull { field ->
                                    (field?.annotations?.firstOrNull { it is Column } as? Column)?.let {
                                        it to field
                                    }
                                }
                        // Produces, for example, CREATE TABLE t (id INTEGER PRIMARY KEY
                        // AUTOINCREMENT, body TEXT NOT NULL). There is no IF NOT EXISTS, so this
                        // runs only on creation or after the drop.
                        execSQL(buildString {
                            append("CREATE TABLE ").append(tb.name).append(" ")
                            append(
                                    usefulFields.joinToString(
                                            transform = { (column, field) ->
                                                val sqliteType = when (field.type) {
                                                    // Int::class.java is the primitive int, so an Int?
                                                    // field boxes to Integer and falls through to the
                                                    // throw, while Long is matched in both primitive and
                                                    // boxed forms.
                                                    Int::class.java, Long::class.java, Long::class.javaObjectType,
                                                    Short::class.java, Byte::class.java -> "INTEGER"
                                                    Float::class.java, Double::class.java -> "REAL"
                                                    String::class.java -> "TEXT"
                                                    ByteArray::class.java -> "BLOB"
                                                    else -> throw IllegalStateException("Not support db type: $field")
                                                }
                                                val isNullable = column.nullable
                                                buildString {
                                                    append(column.name).append(" ")
                                                    append(sqliteType)
                                                    // Primary-key columns never get NOT NULL, whatever
                                                    // their nullable flag says.
                                                    if (column.isPrimaryKey) {
                                                        if (column.autoIncrement) {
                                                            append(" PRIMARY KEY AUTOINCREMENT")
                                                        } else {
                                                            append(" PRIMARY KEY")
                                                        }
                                                    } else {
                                                        if (!isNullable) {
                                                            append(" NOT NULL")
                                                        }
                                                    }
                                                }
                                            },
                                            separator = ", ", prefix = "(", postfix = ")"
                                    )
                            )
                        })
                    }
                }
            }
        }

        /**
         * IF EXISTS lets the drop pass for tables that were never created.
         */
        private fun dropTables(database: SQLiteDatabase, tables: List<Class<*>>) {
            database.transactionSafe {
                for (table in tables) {
                    (table.annotations.firstOrNull { it is Table } as? Table)?.also { tb ->
                        execSQL("DROP TABLE IF EXISTS ${tb.name}")
                    }
                }
            }
        }

        override fun onCreate(db: SQLiteDatabase?) {
            // A null database skips creation silently.
            db?.also {
                createTables(it, tables)
            }
        }

        override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
            db?.also {
                dropTables(it, tables)
            }
            // Rebuilds the schema from the current annotations after the drop, so rows from the
            // older version are lost.
            onCreate(db)
        }
    }
}
