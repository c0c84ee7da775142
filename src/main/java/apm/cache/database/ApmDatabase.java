package apm.cache.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.apm.util.ApmUtils;
import app.common.collections.CollectionHelpers;

import com.galleza.common.apm.apmcore.base.database.ApmDatabase$ApmDbHelper$createTables$1;
import com.galleza.common.apm.apmcore.base.database.ApmDatabase$ApmDbHelper$dropTables$1;
import com.galleza.common.apm.apmcore.base.database.tables.ReportData;
import com.galleza.common.apm.apmcore.base.database.tables.SimpleCache;
import com.quavatro.ingkee.logger.IKLog;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ApmDatabase {

    /**
     * 表数据
     */
    public static final List<Class<?>> TABLES ;

    static {
        // Every table in this list is created by onCreate and dropped by onUpgrade.
        TABLES =CollectionHelpers. listOf(
             SimpleCache.class,ReportData.class);
    }


    public static volatile ApmDbHelper helper ;

    /**
     * Raising this triggers onUpgrade, which drops and recreates every table, so all stored rows
     * are lost.
     */
    private static final int VERSION = 3;

    @Nullable
    public final synchronized SQLiteDatabase getDatabase() {
        SQLiteDatabase db = database;
        // A cached connection is reused only while it is open. A closed one is reopened through
        // the helper.
        if (db != null && db.isOpen()) {
            return db;
        }
        db = null;

        ApmDbHelper localHelper = helper;
        try {
            if (localHelper != null) {
                 db = localHelper.getWritableDatabase();
            }
            if (db == null) {
                // A missing helper is turned into an exception so the catch below logs it. Callers
                // must handle the null return.
                throw new IllegalStateException("Sqlite not init.".toString());
            }
            database = db;
            return db;
        } catch (Throwable e) {
            IKLog.e("APM", "APM sqlite open connection fail.", e);
            return null;
        }
    }

    public static volatile SQLiteDatabase database;

    public static final ApmDatabase INSTANCE = new ApmDatabase();

    public static final class ApmDbHelper extends SQLiteOpenHelper {


        public ApmDbHelper(@NotNull Context context,boolean debug) {
            // Debug and release builds use separate database files.
            super(
                    context,
                    debug ? "IKApmTest.db" : "IKApmRelease.db",
                    null,
                    ApmDatabase.VERSION);
            // Write-ahead logging is turned off for this database.
            setWriteAheadLoggingEnabled(false);
        }


        @Override
        public void onCreate(SQLiteDatabase db) {
            if (db != null) {
                ApmUtils.runInTransaction(db, false, new ApmDatabase$ApmDbHelper$createTables$1(TABLES), 1);
            }

        }


        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            if (db != null) {
                ApmUtils.runInTransaction(db, false, new ApmDatabase$ApmDbHelper$dropTables$1(TABLES), 1);
            }
            // This runs even when db is null. onCreate ignores a null db.
            onCreate(db);
        }
    }


}
