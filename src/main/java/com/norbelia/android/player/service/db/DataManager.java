/*
 * Maps BaseItem subclasses to and from SQLite rows by reflection on their public fields. insert
 * and updateBean turn a bean into ContentValues, and query turns each cursor row back into a new
 * instance of the given class. Every operation holds the DatabaseHelper singleton's monitor, so
 * database work through this class runs one call at a time, and each call opens and closes its own
 * database. A field or column named logo travels as PNG bytes in a blob; all others travel as
 * trimmed strings.
 */
package com.norbelia.android.player.service.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.norbelia.android.player.media.TLog;
import com.norbelia.android.player.model.BaseItem;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public final class DataManager {

    private DatabaseHelper dbHelper;

    private static DataManager instance = null;

    
    private DataManager() {
        this.dbHelper = DatabaseHelper.getInstance();
    }
    
    /**
     * Every public field, inherited ones included, other than logo must hold a String, or the cast
     * throws ClassCastException, which is not caught here. Null fields are left out of the values,
     * so updateBean leaves those columns unchanged.
     */
    private static ContentValues toContentValues(BaseItem data) {
        ContentValues v = new ContentValues();
        Field[] fields = data.getClass().getFields();
        try {
            for (Field f : fields) {
                String name = f.getName();
                String value;
                if (name.equalsIgnoreCase("logo")) {
                    Bitmap bitmap = (Bitmap)f.get(data);
                    if (bitmap != null) {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        // PNG is lossless, so the quality argument of 100 has no effect.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                        v.put(name, baos.toByteArray());
                    }
                } else {
                    value = (String)f.get(data);
                    if (value != null) {
                        v.put(name, value.trim());
                    }
                }
            }
        } catch (IllegalArgumentException e) {
        } catch (IllegalAccessException e) {
        }
        return v;
    }
    
    /**
     * Every column in the cursor must name a public field of itemClass, or NoSuchFieldException is
     * thrown. itemClass also needs a public no-arg constructor for newInstance.
     */
    private BaseItem cursorToBean(Cursor cursor, Class itemClass) throws IllegalAccessException, InstantiationException, NoSuchFieldException {
        synchronized (this.dbHelper) {
            String[] columnName = cursor.getColumnNames();
            int columnCount = columnName.length;
            BaseItem data = (BaseItem)itemClass.newInstance();
            Field field;
            String value;
            for (int i = 0; i < columnCount; ++i) {
                field = itemClass.getField(columnName[i]);
                if (columnName[i].equals("logo")) {
                    byte[] b = cursor.getBlob(i);
                    if (b != null) {
                        // An empty blob sets the field to null; a null blob leaves the field at
                        // its default.
                        field.set(data,b.length==0?null:BitmapFactory.decodeByteArray(b,0,b.length));
                    }
                } else {
                    value = cursor.getString(i);
                    if (value != null) {
                        field.set(data,value.trim());
                    }
                }
            }
            return data;
        }
    }

    public static DataManager getInstance() {
        if (instance == null) {
            instance = new DataManager();
        }
        return instance;
    }
    
    private void closeQuietly(Cursor cursor, SQLiteDatabase db) {
        try {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        } catch (Exception e) {
        }
        try {
            DatabaseHelper.closeDatabase(db);
        } catch (Exception e) {
        }
    }
    
    private void fillList(Cursor cursor, List list, Class itemClass) {
        // Reads exactly getCount rows, starting at the first. On any reflection error the rows
        // read so far stay in the list and the rest are skipped; the cursor is closed either way.
        int listCount = cursor.getCount();
        cursor.moveToFirst();
        synchronized (this.dbHelper) {
            try {
                for (int i = 0; i < listCount; ++i) {
                    list.add(cursorToBean(cursor, itemClass));
                    cursor.moveToNext();
                }
            } catch (SecurityException e) {
            } catch (IllegalArgumentException e) {
            } catch (IllegalAccessException e) {
            } catch (InstantiationException e) {
            } catch (NoSuchFieldException e) {
            } finally {
                cursor.close();
            }
        }
    }
    
    public final int update(String table, ContentValues values, String clause) {
        synchronized (this.dbHelper) {
            // No selection arguments are passed, so clause must not contain ? placeholders.
            return this.dbHelper.update(table, values, clause, null);
        }
    }

    public final int delete(String table, BaseItem data) {
        synchronized (this.dbHelper) {
            // The row is matched by its id column against data.id; the helper returns -1 if the
            // call fails.
            return this.dbHelper.delete(table, "id=?", new String[]{data.id});
        }
    }
    
    public final ArrayList query(String table, String[] columns, String selection, String orderBy, Class itemClass) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        ArrayList list = new ArrayList();
        synchronized (this.dbHelper) {
            try {
                db = dbHelper.getReadableDatabase();
                cursor = db.query(table, columns, selection, null, null, null, orderBy, null);
                // fillList has already closed the cursor, so closeQuietly skips it and only closes
                // the database.
                fillList(cursor, list, itemClass);
                return list;
            } catch (Exception e) {
                // On failure the error is logged and the list, empty or partly filled, is still
                // returned.
                TLog.error("<DBDataImpl>", e.toString());
            } finally {
                closeQuietly(cursor, db);
            }
        }
        return list;
    }

    public final long insert(String table, BaseItem data) {
        long rowInserted = 0;
        synchronized (this.dbHelper) {
            ContentValues v = toContentValues(data);
            // Returns the new row id, or -1 when the helper's insert fails.
            rowInserted = dbHelper.insert(table, v);
        }
        return rowInserted;
    }

    public final int updateBean(String table, BaseItem data) {
        synchronized (this.dbHelper) {
            ContentValues v = toContentValues(data);
            return this.dbHelper.update(table, v, "id=?", new String[]{data.id});
        }
    }

}
