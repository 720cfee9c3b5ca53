/*
 * Creates and upgrades the app's SQLite schema, and runs single insert, update and delete calls,
 * each on a freshly opened database that is closed afterwards. The schema is a fixed set of tables
 * built by createTable. The version number and the upgrade instructions (update_tables,
 * addcolumns, drop_tables) come from system properties loaded once into configMap. On upgrade,
 * updateTables collects the tables that were rebuilt or newly created, and insertDefaultData fills
 * only those from the bundled init data, whose lines use # between fields and ~ between key and
 * value.
 */
package com.norbelia.android.player.service.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.norbelia.android.player.app.PlayerLauncher;
import com.norbelia.android.player.media.TLog;
import com.norbelia.android.player.media.UrlUtil;
import com.norbelia.android.player.service.file.FileHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

public final class DatabaseHelper extends SQLiteOpenHelper {
    
    private static final HashMap configMap = FileHelper.loadSystemProperties();
    /**
     * Parsed once when the class loads; raising database_version in the properties is what makes
     * SQLiteOpenHelper call onUpgrade.
     */
    private static final int dbVersion = UrlUtil.parseIntSafe((String)configMap.get("database_version"));
    
    private static DatabaseHelper instance = null;
    /**
     * Static comma-separated list of tables that insertDefaultData(db, true) fills with default
     * rows; onUpgrade sets it and createTable appends to it.
     */
    private static String updateTables = "";
    /**
     * Comma-joined table names read from sqlite_master at the start of onUpgrade; it is empty
     * during onCreate.
     */
    private String existingTables = "";
    
    public static DatabaseHelper getInstance() {
        if(instance == null) {
            instance = new DatabaseHelper();
        }
        return instance;
    }
    
    public static void closeDatabase(SQLiteDatabase db) {
        if (db != null && db.isOpen()) db.close();
    }
    
    private DatabaseHelper() {
        super(PlayerLauncher.appContext, "HWBrowser.db",null, dbVersion);
    }
    
    /**
     * tables is a comma-separated list. dropTable logs its own failures, so one failed drop does
     * not stop the rest.
     */
    private void dropTables(SQLiteDatabase db, String tables) {
        if (tables == null || tables.trim().equals("")) {
            return;
        }
        String[] t = tables.split(",");
        if (t == null || t.length <= 0) {
            return;
        }
        try {
            for (int i = 0; i < t.length; ++i) {
                dropTable(db, t[i]);
            }
        } catch (Exception e) {
            TLog.error("<DBHelper>", e.toString());
        }
    }
    
    private void createTable(SQLiteDatabase db, String tableName, String[] columns) {
        // Tables that did not exist before are filled with default data on upgrade
        if (existingTables.indexOf(tableName) == -1) {
            updateTables += new StringBuilder().append(",").append(tableName).toString();
        }
        
        StringBuffer buf = new StringBuffer();
        // For TB_Search this builds: create table if not exists TB_Search(id Integer  primary key
        // autoincrement,keyword text,time text). Tables that already exist are left as they are.
        buf.append( "create table if not exists ").append(tableName).append('(');
        buf.append("id").append(" Integer  primary key autoincrement").append(',');
        int modelSize = columns.length;
        for (int i = 0; i < modelSize; ++i) {
            buf.append(columns[i]);
            if (columns[i].equals("logo")) {
                buf.append(" blob");
            } else {
                buf.append(" text");
            }
            buf.append(',');
        }
        buf.append("time").append(" text");
        buf.append(')');
        db.execSQL(buf.toString());
    }
    
    /**
     * Each init line is one row: its #-separated fields are parsed into values. The current table
     * name carries over from earlier lines until a new table~ field appears. With onlyUpdated set,
     * rows go only to tables named in updateTables. The first exception ends the loop silently, so
     * no later rows are inserted.
     */
    private static void insertDefaultData(SQLiteDatabase db, boolean onlyUpdated) {
        List initData = FileHelper.loadDataBaseInit();
        StringBuffer table = new StringBuffer();
        ByteArrayOutputStream blobBos = new ByteArrayOutputStream();
        ContentValues values = new ContentValues();
        try {
            String[] row;
            for (int i = 0, rowCount = initData.size(); i < rowCount; ++i) {
                row = ((String)initData.get(i)).split("#");
                // values is reused for every row, so clearing it keeps one row's columns out of
                // the next.
                values.clear();
                for (int j = 0, colCount = row.length; j < colCount; ++j) {
                    DatabaseHelper.parseDataLine(table, blobBos, values, row[j]);
                }
                boolean insert = true;
                if(onlyUpdated) {
                    if(updateTables.indexOf(table.toString()) == -1) {
                        insert = false;
                    }
                }
                if(insert) {
                    db.insert(table.toString(), null, values);
                }
            }
        } catch (Exception e) {
        } finally {
            try {
                blobBos.close();
            } catch (IOException e) {
            }
        }
    }
    
    /**
     * Fields have the form key~value. A field starting with table sets the current table; logo~
     * names a file under the dbimage assets whose bytes become the logo blob; any other key is a
     * column name. A field without ~ is ignored. For example, table~TB_Search#keyword~music
     * inserts keyword=music into TB_Search.
     */
    private static void parseDataLine(StringBuffer table, ByteArrayOutputStream blobBos, ContentValues values, String aLine) throws IOException {
        String column;
        int tableNameIndex = aLine.indexOf("~");
        if (tableNameIndex == -1) {
            return;
        }
        if (aLine.startsWith("table")) {
            table.delete(0, table.length());
            table.append(aLine.substring(tableNameIndex + 1).trim());
            return;
        }
        if (aLine.startsWith("logo~")) {
            String fileName = aLine.substring(tableNameIndex + 1).trim();
            InputStream input = PlayerLauncher.appContext.getAssets().open("dbimage/" + fileName);
            // The stream is shared across rows, so it is reset before each logo file is read.
            blobBos.reset();
            int c = input.read();
            while (c != -1) {
                blobBos.write(c);
                c = input.read();
            }
            values.put("logo", blobBos.toByteArray());
            input.close();
            return;
        }
        column = aLine.substring(0, tableNameIndex).trim();
        String value = aLine.substring(tableNameIndex + 1).trim();
        values.put(column, value);
    }

    private void createAllTables(SQLiteDatabase db) {
        createTable(db, "TB_Setting", new String[] { "settingDefaultValue",
                "settingName", "settingType", "settingValue",
                "settingValueDisplay", "settingNameDisplay" });
        createTable(db, "TB_Bookmark", new String[] { "isDir", "name",
                "parentId", "rank", "url", "logo" });
        createTable(db, "TB_UnclosedPage", new String[] { "title", "url",
                "logopath" });
        createTable(db, "TB_Frequently", new String[] { "count",
                "title", "url", "logo" });
        createTable(db, "TB_History", new String[] { "sourceFlag",
                "title", "url" });
        createTable(
                db,
                "TB_DownloadItem",
                new String[] { "downUrl", "length", "name", "src",
                        "status", "referer", "killStatus", "virusUrl",
                        "playStatus" });
        createTable(db, "TB_Search", new String[] { "keyword" });
        createTable(
                db,
                "TB_ReadModel",
                new String[] { "title", "url",
                        "fileInSDCard", "pageFileName", "bookName",
                        "chaptersName", "currentPageName", "nextPage",
                        "nextChapters", "previousPage", "previousChapters",
                        "lastRead" });
        createTable(db, "TB_QuickLink", new String[] { "title", "logopath",
                "url", "position", "isDefault", "isDeleted" });
    }
    
    /**
     * Passing null opens the writable database; errors are logged, not thrown.
     */
    private synchronized void dropTable(SQLiteDatabase db, String name) {
        try {
            if (db == null) {
                db = this.getWritableDatabase();
            }
            db.execSQL("drop table if exists " + name);
        } catch (Exception e) {
            TLog.error("<DBHelper>", e.toString());
        }
    }
    
    /**
     * Returns names such as TB_Setting,TB_Bookmark, with a trailing comma. sqlite_master also
     * lists indexes and other schema objects, and on any failure the method returns what was read
     * so far.
     */
    private static String listTableNames(SQLiteDatabase db) {
        Cursor cursor = null;
        StringBuffer buffer = new StringBuffer();
        try {
            cursor = db.query("sqlite_master", new String[]{"name"}, null, null, null, null, null);
            int size = cursor.getCount();
            cursor.moveToFirst();
            for (int i = 0; i < size; ++i) {
                buffer.append(cursor.getString(0)).append(',');
                cursor.moveToNext();
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return buffer.toString();
    }
    
    /**
     * clause may use ? placeholders filled from value. -1 signals any exception and is distinct
     * from 0 rows changed.
     */
    public final int update(String table, ContentValues values, String clause, String[] value) {
        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();
            return db.update(table, values, clause, value);
        } catch (Exception e) {
            return -1;
        } finally {
            closeDatabase(db);
        }
    }
    
    public final int delete(String table, String clause, String[] value) {
        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();
            return db.delete(table, clause, value);
        } catch (Exception e) {
            return -1;
        } finally {
            closeDatabase(db);
        }
    }

    /**
     * Synchronized on this helper, the same monitor DataManager holds around the call, so the lock
     * is simply re-entered.
     */
    public final synchronized long insert(String table, ContentValues values) {
        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();
            return db.insert(table, null, values);
        } catch (Exception e) {
            return -1;
        } finally {
            closeDatabase(db);
        }
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        // Schema and default rows share one transaction. Failures in insertDefaultData are
        // swallowed, so the tables still commit, while a failure creating tables rolls everything
        // back.
        db.beginTransaction();
        try {
            this.createAllTables(db);
            try {
                insertDefaultData(db,false);
            } catch (Exception e) {
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Replaces updateTables with the configured list, which may be null; the else branch below
        // resets it.
        updateTables = (String)configMap.get("update_tables");
        // The snapshot is taken before any change, so createTable judges new tables against the
        // schema as it was before the upgrade.
        this.existingTables = listTableNames(db);
        String addColumnsSql = (String)configMap.get("addcolumns");
        if (addColumnsSql != null && !addColumnsSql.trim().equals("")) {
            String tableName;
            int openParensIndex;
            String newColumnsStr;
            String[] newColumns;
            String insertSql;
            // Entries look like "table(col1,col2);table2(col3)"
            for (String s: addColumnsSql.split(";")) {
                // Each entry must contain ( and end with ). For TB_History(a,b) the table is
                // TB_History and the columns are a and b.
                openParensIndex = s.indexOf('(');
                tableName = s.substring(0, openParensIndex);
                newColumnsStr = s.substring(openParensIndex + 1, s.length() - 1);
                newColumns = newColumnsStr.split(",");
                for (String column: newColumns) {
                    // A table that does not exist yet is skipped here and is created later by
                    // createAllTables.
                    if (!existingTables.contains(tableName)) {
                        continue;
                    }
                    boolean needAdd = true;
                    Cursor c = null;
                    try {
                        // The unfiltered query is used only for its column names; each missing
                        // column is added with type text.
                        c = db.query(
                                tableName,
                                null,
                                null,
                                null,
                                null,
                                null,
                                null);
                        String[] columNames = c.getColumnNames();
                        for (String n : columNames) {
                            if (n.equals(column)) {
                                needAdd = false;
                                break;
                            }
                        }
                        if (needAdd) {
                            insertSql = "alter table " + tableName + " add column " + column + " text;";
                            db.execSQL(insertSql);
                        }
                    } catch (Exception e) {
                        TLog.error("<DBHelper>", e.toString());
                    } finally {
                        if (c != null) {
                            c.close();
                        }
                    }

                }
                    
            }
        }

        if (updateTables != null && !updateTables.trim().equals("")) {
            // The listed tables are dropped, rebuilt and refilled in one transaction; a failure
            // while dropping or creating rolls the step back.
            db.beginTransaction();
            String[] updates = updateTables.split(",");
            try {
                for (String table : updates) {
                    db.execSQL("drop table if exists " + table);
                }
                createAllTables(db);
                insertDefaultData(db,true);
                db.setTransactionSuccessful();
            } catch (Exception e) {
            } finally {
                db.endTransaction();
            }
        } else {
            // With no tables to rebuild, createAllTables creates only missing tables and appends
            // their names, so only those new tables get default rows. For example, if TB_QuickLink
            // was absent, updateTables becomes ,TB_QuickLink and only its init rows are inserted.
            updateTables = "";
            createAllTables(db);
            insertDefaultData(db,true);
        }

        // Runs last and outside any transaction, so the configured drops apply even after tables
        // have been rebuilt.
        dropTables(db,(String) configMap.get("drop_tables"));
    }

}
