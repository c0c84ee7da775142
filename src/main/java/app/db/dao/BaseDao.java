/*
 * Gives SQLite table access through subclasses, which supply the table name and the mapping
 * between an entity and ContentValues or a Cursor row. The shared methods do replace, insert,
 * delete and query on that table. Each write opens a writable database from the helper, runs one
 * statement inside a transaction, then ends the transaction and closes the database. Query does
 * the same with a readable database and also closes its cursor. Thrown exceptions are logged and
 * turned into 0 or into the rows collected so far, not passed to the caller.
 */
package app.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseDao<T> {
    public static final String TAG = "a";
    public SQLiteOpenHelper helper;

    public BaseDao(SQLiteOpenHelper helper) {
        this.helper = helper;
    }

    /**
     * The cursor may be null, but db must not be, since isOpen is called on it directly; closing
     * the database here means each operation reopens it through the helper.
     */
    public final void closeResources(SQLiteDatabase db, Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        if (db.isOpen()) {
            db.close();
        }
    }

    public final SQLiteDatabase getWritableDb() {
        SQLiteDatabase db = helper.getWritableDatabase();
        return db;
    }

    /**
     * Used by both replace and insert, so the ContentValues keys must be column names of
     * getTableName().
     */
    public abstract ContentValues toValues(T entity);

    public abstract String getTableName();

    /**
     * Called once per row with the cursor already on that row; it should read the current row
     * without moving the cursor, or the loop in query skips rows.
     */
    public abstract T fromCursor(Cursor cursor);

    /**
     * 插入数据
     *
     * @param entity T
     * @return 行
     */
    public long replace(T entity) {
        long row = 0;
        SQLiteDatabase db = getWritableDb();
        try {
            db.beginTransaction();
            // SQLite REPLACE removes any row that conflicts on a unique key and then inserts, so
            // the result is the new row id, not a count of changed rows.
            row = db.replace(getTableName(), null, toValues(entity));
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            // The finally block still runs after this return, so the transaction ends without
            // being marked successful and is rolled back, and the database is closed.
            return 0;
        } finally {
            db.endTransaction();
            closeResources(db, null);
        }
        return row;
    }

    /**
     * 插入数据
     *
     * @param entity T
     * @return 行
     */
    public long insert(T entity) {
        long row = 0;
        SQLiteDatabase db = getWritableDb();
        try {
            db.beginTransaction();
            // Android's insert reports its own SQL errors by returning -1 instead of throwing, so
            // callers can see -1 here as well as 0 from the catch.
            row = db.insert(getTableName(), null, toValues(entity));
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            return 0;
        } finally {
            db.endTransaction();
            closeResources(db, null);
        }
        return row;
    }

    /**
     * 删除数据
     *
     * @param selection     条件语句
     * @param selectionArgs 参数值, 如果selection不需要参数包含，则传入null
     * @return 影响的行数
     */
    public int delete(String selection, String[] selectionArgs) {
        int effectRow = 0;
        SQLiteDatabase db = getWritableDb();
        try {
            db.beginTransaction();
            // A null selection deletes every row in the table, and the returned count covers all
            // of them.
            effectRow = db.delete(getTableName(), selection, selectionArgs);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            return 0;
        } finally {
            db.endTransaction();
            closeResources(db, null);
        }
        return effectRow;
    }

    /**
     * 查询数据
     *
     * @param columns       未使用, 总是返回所有的字段
     * @param selection     条件语句
     * @param selectionArgs 参数值, 如果selection不需要参数包含，则传入null
     * @param groupBy       未使用
     * @param having        未使用
     * @param orderBy       排序方式, 如果不需要排序, 则传入null
     * @param limit         未使用
     * @return list集合
     */
    public List<T> query(String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        //0.得到数据库对象
        SQLiteDatabase db = helper.getReadableDatabase();

        //要封装到的数据
        List<T> datas = new ArrayList<>();

        Cursor cursor = null;
        try {
            //1.开启事务
            db.beginTransaction();

            //2.执行查询
            cursor = db.query(getTableName(), null, selection, selectionArgs, null, null, orderBy, null);

            //3.遍历cursor, 封装数据
            while (!cursor.isClosed() && cursor.moveToNext()) {
                T entity = fromCursor(cursor);
                datas.add(entity);
            }
            //4.设置事务标志
            db.setTransactionSuccessful();
        } catch (Exception e) {
            // Rows mapped before the failure stay in datas and are still returned, so a caller can
            // get a partial list with no error.
            Log.e(TAG, e.getMessage());
        } finally {
            //5.结束事务
            db.endTransaction();
            // The cursor is still null here if db.query itself threw.
            closeResources(db, cursor);
        }

        return datas;
    }
}
