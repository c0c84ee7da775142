/*
 * Opens and caches one SQLite connection for APM data, and builds its schema from annotated
 * classes. helper must be assigned before getDatabase is called; otherwise getDatabase logs the
 * failure and returns null. The helper creates one table per DbTable-annotated class in TABLES,
 * with a column for each DbColumn field. On upgrade it drops those tables and recreates them,
 * discarding stored rows.
 */
package apm.cache.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.apm.util.ApmUtils;

import com.galleza.common.apm.apmcore.base.database.tables.ReportData;
import com.galleza.common.apm.apmcore.base.database.tables.SimpleCache;
import com.quavatro.ingkee.logger.IKLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ApmDatabase {

    /**
     * 表数据
     */
    public static final List<Class<?>> TABLES ;

    static {
        // This order sets both the creation and the drop order; a listed class without DbTable is
        // skipped by both.
        TABLES = Arrays.asList(
             SimpleCache.class,ReportData.class);
    }


    /**
     * Assigned by the host; until it is non-null, getDatabase returns null.
     */
    public static volatile ApmDbHelper helper ;

    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade, which drops and rebuilds every
     * listed table.
     */
    private static final int VERSION = 3;

    @Nullable
    public static synchronized SQLiteDatabase getDatabase() {
        SQLiteDatabase db = database;
        if (db != null && db.isOpen()) {
            return db;
        }
        db = null;

        ApmDbHelper localHelper = helper;
        try {
            if (localHelper != null) {
                 db = localHelper.getWritableDatabase();
            }
            // Throwing into the catch gives a missing helper the same logging and null result as a
            // failed open.
            if (db == null) {
                throw new IllegalStateException("Sqlite not init.".toString());
            }
            database = db;
            return db;
        } catch (Throwable e) {
            IKLog.e("APM", "APM sqlite open connection fail.", e);
            return null;
        }
    }

    /**
     * The last connection handed out; it is volatile, so reads outside the lock see the latest
     * value.
     */
    public static volatile SQLiteDatabase database;

    public static final ApmDatabase INSTANCE = new ApmDatabase();

    public static final class ApmDbHelper extends SQLiteOpenHelper {


        public ApmDbHelper(@NotNull Context context,boolean debug) {
            super(
                    context,
                    debug ? "IKApmTest.db" : "IKApmRelease.db",
                    null,
                    ApmDatabase.VERSION);
            // Write-ahead logging is switched off for this database.
            setWriteAheadLoggingEnabled(false);
        }


        @Override
        public void onCreate(SQLiteDatabase db) {
            if (db != null) {
                ApmUtils.runInTransaction(db, false, database -> {
                    for (Class<?> table : TABLES) {
                        DbTable tb = table.getAnnotation(DbTable.class);
                        if (tb == null) {
                            continue;
                        }
                        // There is no IF NOT EXISTS, so this only runs on a fresh database or right
                        // after the tables are dropped.
                        List<String> columns = new ArrayList<>();
                        for (Field field : table.getDeclaredFields()) {
                            DbColumn column = field.getAnnotation(DbColumn.class);
                            if (column != null) {
                                // Example: a String field named "content" that is not nullable
                                // yields "content TEXT NOT NULL", and an autoincrement long key
                                // yields "id INTEGER PRIMARY KEY AUTOINCREMENT". getDeclaredFields
                                // has no guaranteed order, so column order can vary.
                                columns.add(column.name() + " " + sqliteType(field) + (column.isPrimaryKey()
                                        ? (column.autoIncrement() ? " PRIMARY KEY AUTOINCREMENT" : " PRIMARY KEY")
                                        : (column.nullable() ? "" : " NOT NULL")));
                            }
                        }
                        database.execSQL("CREATE TABLE " + tb.name() + " (" + String.join(", ", columns) + ")");
                    }
                    return null;
                });
            }

        }


        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            if (db != null) {
                ApmUtils.runInTransaction(db, false, database -> {
                    for (Class<?> table : TABLES) {
                        DbTable tb = table.getAnnotation(DbTable.class);
                        if (tb != null) {
                            database.execSQL("DROP TABLE IF EXISTS " + tb.name());
                        }
                    }
                    return null;
                });
            }
            // Runs after the drop transaction has finished, rebuilding the schema in its own
            // transaction.
            onCreate(db);
        }

        private static String sqliteType(Field field) {
            Class<?> type = field.getType();
            // Long is the only boxed type accepted; boolean, Integer and any other unlisted type
            // throw, which aborts table creation.
            if (type == int.class || type == long.class || type == Long.class || type == short.class || type == byte.class) {
                return "INTEGER";
            } else if (type == float.class || type == double.class) {
                return "REAL";
            } else if (type == String.class) {
                return "TEXT";
            } else if (type == byte[].class) {
                return "BLOB";
            }
            throw new IllegalStateException("Not support db type: " + field);
        }
    }


}
