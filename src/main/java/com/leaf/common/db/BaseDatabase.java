/*
 * Wraps one SQLite database file behind a fair, one-permit semaphore so that only one transaction
 * is open at a time. beginTransaction takes the permit, opens a fresh OpenHelper and database, and
 * starts a transaction. endTransaction ends it, closes both and releases the permit, so every
 * begin must be paired with an end. The statement and query helpers use the open database field
 * between those calls. TableSchema uses the same pair to create or reshape tables from the lists
 * it holds, then calls populate inside that transaction.
 */
package com.leaf.common.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import app.util.AppUtils;

import java.util.ArrayList;
import java.util.concurrent.Semaphore;

public class BaseDatabase {

    protected String databaseName;
    protected Context context;
    /**
     * Fixed schema version passed to OpenHelper. Its onCreate and onUpgrade are empty, so table
     * shapes are handled by TableSchema instead.
     */
    private final int version = 1;
    protected SQLiteDatabase database;
    protected OpenHelper openHelper;
    protected final Semaphore lock = new Semaphore(1, true);

    public static String intToString(int i) {
        return i + "";
    }

    /**
     * Doubles single quotes for use inside a SQL string literal, so it's becomes it''s. The
     * concatenation turns a null argument into the text null.
     */
    public static String escapeQuotes(String texts) {
        texts += "";
        texts = texts.replace("'", "''");
        return texts;
    }

    protected BaseDatabase(Context context, String dbName) {
        this.context = context;
        this.databaseName = dbName;
    }

    public void beginWrite() {
        beginTransaction(true);
    }

    public void beginTransaction(boolean exclusive) {
        acquireLock();

        openDatabase();

        // Exclusive transactions, and every transaction below API 11, use beginTransaction.
        // Otherwise write-ahead logging is switched on so that beginTransactionNonExclusive can
        // let readers run alongside.
        if (exclusive || Build.VERSION.SDK_INT < 11) {
            database.beginTransaction();
        } else {
            database.enableWriteAheadLogging();
            database.beginTransactionNonExclusive();
        }
    }

    public void endTransaction() {
        // Each step has its own catch, so a failure while ending the transaction still lets the
        // database close and the permit be released. Without that release, every later
        // beginTransaction would block.
        try {
            database.endTransaction();
        } catch (Exception e) { e.printStackTrace(); }

        try {
            if (null != openHelper) {
                openHelper.close();
            }
            if (null != database) {
                database.close();
            }
        } catch (Exception e) { e.printStackTrace(); }

        lock.release();
    }
    
    public void execSql(String query) {
        database.execSQL(query);
    }

    /** Runs query with its ? placeholders bound to args. */
    public void execSql(String query, Object[] args) {
        database.execSQL(query, args);
    }

    public boolean executeAtomically(String query) {
        return executeAtomically(query, true);
    }

    /**
     * With dbExclusive false, no lock or transaction is taken, so the caller must already be
     * between beginTransaction and endTransaction. Errors are logged and reported as false rather
     * than thrown.
     */
    public boolean executeAtomically(String query, boolean dbExclusive) {
        boolean ok = true;
        try {
            if (dbExclusive) {
                beginTransaction(true);
            }
            execSql(query);
            if (dbExclusive) {
                markTransactionSuccessful();
            }
        } catch (Exception e) {
            ok = false;
            e.printStackTrace();
        } finally {
            // This also runs on failure; because markTransactionSuccessful was skipped, the
            // statement is rolled back.
            if (dbExclusive) {
                endTransaction();
            }
        }
        return ok;
    }

    /**
     * Builds a new OpenHelper on each call and replaces both fields, and endTransaction closes
     * whatever they hold.
     */
    public SQLiteDatabase openDatabase() {
        openHelper = new OpenHelper(context, databaseName, null, version);
        database = openHelper.getWritableDatabase();
        return database;
    }

    public void acquireLock() {
        try {
            lock.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
            // On interrupt it still waits for the permit and then restores the interrupt flag, so
            // the method always returns holding the lock.
            lock.acquireUninterruptibly();
            Thread.currentThread().interrupt();
        }
    }

    // 查询数据库语句并返回第一行的第一列，这在只要一个结果时很有用
    public String queryFirstString(String query) {
        return queryFirstString(query, true);
    }

    /**
     * Returns "" when there are no rows. There is no catch, so exceptions propagate after finally
     * has ended the transaction unmarked. The query's ? placeholders are bound to args.
     */
    public String queryFirstString(String query, boolean dbExclusive, String... args) {
        String result = "";

        try {
            if (dbExclusive) {
                // Reads use a non-exclusive transaction, which on API 11 and later also turns on
                // write-ahead logging.
                beginTransaction(false);
            }
            Cursor cursor = rawQuery(query, args);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                result = cursor.getString(0);
            }
            cursor.close();

            if (dbExclusive) {
                markTransactionSuccessful();
            }
        } finally {
            if (dbExclusive) {
                endTransaction();
            }
        }
        return result;
    }

    public Cursor rawQuery(String query) {
        return database.rawQuery(query, null);
    }

    /** The query with its ? placeholders bound to args; call inside beginTransaction. */
    public Cursor rawQuery(String query, String[] args) {
        return database.rawQuery(query, args);
    }

    public void markTransactionSuccessful() {
        database.setTransactionSuccessful();
    }

    public void beginTransaction() {
        beginTransaction(false);
    }

    public Cursor query(String query) {
        return rawQuery(query);
    }

    public void setTransactionSuccessful() {
        markTransactionSuccessful();
    }

    /**
     * Runs the statement in a transaction of its own.
     */
    public boolean execute(String query) {
        return executeAtomically(query);
    }

    /**************

     接下来的代码只定义了 OpenHelper

     一个嵌套类

     *************/

    public class OpenHelper extends SQLiteOpenHelper {

        public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase database) {

        }

        @Override
        public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {

        } 
    }

    /**************

    接下来的代码定义了 TableSchema 抽象类
    子类提供表结构，并实现 populate()

     *************/

    public abstract class TableSchema {

        /**
         * Keeps list1's order and any duplicates in it, so intersect([a,b,c], [c,a]) gives [a,c].
         */
        private ArrayList<String> intersect(ArrayList<String> list1, ArrayList<String> list2) {
            ArrayList<String> intersection = new ArrayList<String>();

            for (int i = 0; i < list1.size(); i++) {
                if (list2.indexOf(list1.get(i)) != -1) {
                    intersection.add(list1.get(i));
                }
            }
            return intersection;
        }

        public int schemaVersion = 1;
        public int revision = 0;

        /**
         * Parallel lists indexed by table: entry i of each outer list belongs to tableNames[i],
         * and columnTypes[i][j] is the type of columnNames[i][j]. All of them must be filled
         * before createOrModifyTables runs.
         */
        public ArrayList<String> tableNames;
        public ArrayList<ArrayList<String>> columnNames;
        public ArrayList<ArrayList<String>> columnTypes;

        public ArrayList<ArrayList<String>> constraints;
        /**
         * Extra SQL per table, run right after that table is created or rebuilt.
         */
        public ArrayList<ArrayList<String>> statements;
		
        protected abstract void populate(BaseDatabase db);

        /*
         * 这一步检查系统是否已经有了 SQL 表。如果必要，创建表或者修改表。
         */
        public void createOrModifyTables() {
            AppUtils.logDebug("BaseDB: createOrModifyDatabase()");
            BaseDatabase db = BaseDatabase.this;
            try {
                // One exclusive write transaction covers every table and populate, so a failure
                // anywhere rolls all of it back.
                db.beginWrite();

                boolean needToDrop;
                for (int i = 0; i < tableNames.size(); i++) {
                    Cursor tableCursor = db.rawQuery("PRAGMA table_info(" + tableNames.get(i) + ")");
                    AppUtils.logDebug("BaseDB: table = " + tableNames.get(i));
                    needToDrop = false;

                    if (tableCursor.getCount() == 0) { // 表不存在
                        AppUtils.logDebug("need to create table: " + tableNames.get(i));

                        String query = "CREATE TABLE IF NOT EXISTS " + tableNames.get(i) + " (";
                        for (int j = 0; j < columnNames.get(i).size(); j++) {
                            if (j > 0) {
                                query += ", ";
                            }
                            query += columnNames.get(i).get(j) + " " + columnTypes.get(i).get(j);
                        }
                        for (int j = 0; j < constraints.get(i).size(); j++) {
                            query += ", " + constraints.get(i).get(j);
                        }

                        query += ");";
                        db.execSql(query);

                        for (int j = 0; j < statements.get(i).size(); j++) {
                            query = statements.get(i).get(j);
                            db.execSql(query);
                        }
                    } else if (tableCursor.getCount() != columnNames.get(i).size()) {
                        // A different column count alone forces a rebuild, for example 4 stored
                        // columns against 5 declared.
                        needToDrop = true;
                        AppUtils.logDebug(tableNames.get(i) + ": have different column count. ori=" + tableCursor.getCount() + " ; new=" + columnNames.get(i).size());
                    } else {
                        tableCursor.moveToFirst();
                        while (!tableCursor.isAfterLast()) {
                            if (columnNames.get(i).indexOf(tableCursor.getString(tableCursor.getColumnIndex("name"))) == -1) {
                                needToDrop = true;
                                AppUtils.logDebug(tableCursor.getString(tableCursor.getColumnIndex("name")) + "cannot be found in " + tableNames.get(i));
                                break;
                            }
                            int index = columnNames.get(i).indexOf(tableCursor.getString(tableCursor.getColumnIndex("name")));
                            String t1 = columnTypes.get(i).get(index);
                            // Only the first word of the stored type is compared, and the declared
                            // type must start with it. Declared INTEGER PRIMARY KEY against stored
                            // INTEGER matches, while declared TEXT against stored INTEGER forces a
                            // rebuild.
                            String t2 = tableCursor.getString(tableCursor.getColumnIndex("type")).split(" ")[0];

                            if (t1.indexOf(t2) != 0) {
                                needToDrop = true;
                                AppUtils.logDebug(tableCursor.getString(tableCursor.getColumnIndex("name")) + "(" + t2 + ") has different column type than original (" + t1 + ")");
                                break;
                            }
                            tableCursor.moveToNext();
                        }
                    }

                    if (needToDrop) {
                        // The rebuild renames the old table to temp_ plus its name, creates the
                        // new shape under the real name, copies the shared columns across, and
                        // then drops the temp table.
                        db.execSql("ALTER TABLE " + tableNames.get(i) + " RENAME TO 'temp_" + tableNames.get(i) + "'");

                        String query = "CREATE TABLE IF NOT EXISTS " + tableNames.get(i) + " (";
                        for (int j = 0; j < columnNames.get(i).size(); j++) {
                            if (j > 0) {
                                query += ", ";
                            }
                            query += columnNames.get(i).get(j) + " " + columnTypes.get(i).get(j);
                        }
                        for (int j = 0; j < constraints.get(i).size(); j++) {
                            query += ", " + constraints.get(i).get(j);
                        }

                        query += ");";
                        db.execSql(query);

                        for (int j = 0; j < statements.get(i).size(); j++) {
                            query = statements.get(i).get(j);
                            db.execSql(query);
                        }

                        ArrayList<String> oldColumns = new ArrayList<String>();
                        // moveToFirst is needed because the check loop may have stopped at a break
                        // or past the end, or may never have moved the cursor.
                        tableCursor.moveToFirst();
                        while (!tableCursor.isAfterLast()) {
                            oldColumns.add(0, tableCursor.getString(tableCursor.getColumnIndex("name")));
                            tableCursor.moveToNext();
                        }
                        // Only columns present in both the old and the new shape are copied, in
                        // declared order. Old id,name,age and new id,name,email copy id and name.
                        oldColumns = intersect(columnNames.get(i), oldColumns);
                        String colList = AppUtils.joinWithComma(oldColumns);

                        // INSERT OR REPLACE lets rows that collide under a new unique or primary
                        // key replace each other instead of failing the copy.
                        db.execSql("INSERT OR REPLACE INTO " + tableNames.get(i) + " (" + colList + ") SELECT " + colList + " FROM temp_" + tableNames.get(i));
                        db.execSql("DROP TABLE IF EXISTS temp_" + tableNames.get(i));
                    }
                    tableCursor.close();
                }

                AppUtils.logDebug("BaseDB: createOrModifyDatabase() done");

                // populate runs inside the same transaction, so its writes commit or roll back
                // together with the table changes.
                populate(db);
                db.markTransactionSuccessful();

            } catch (Exception e1) {
                // Errors are logged and not rethrown. With no successful mark, endTransaction
                // rolls back every table change and everything populate wrote.
                e1.printStackTrace();
                AppUtils.logDebug("STILL FAIL TO CREATE TABLE");
                AppUtils.doNothing(context);
            } finally {
                db.endTransaction();
            }
        }
    }
}
