/*
 * Tests the SQLite store through `DataManager` and `DatabaseHelper`. Each test clears their
 * singleton instances, so the store is opened again for the test's own application. Download rows
 * are inserted, updated, queried and deleted, and the default bookmark rows are read straight from
 * the database.
 */
package com.norbelia.android.player.service.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.norbelia.android.player.app.PlayerLauncher;
import com.norbelia.android.player.model.DownloadItem;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The SQLite store HWBrowser.db, made from res/raw/system and assets/database_init.properties. */
@RunWith(RobolectricTestRunner.class)
public class IndexDownloadStoreTest {
    /**
     * Columns read back into the matching fields of `DownloadItem`.
     */
    private static final String[] COLUMNS = {"id", "downUrl", "name", "src", "status", "length"};

    @Before
    public void setUp() throws Exception {
        PlayerLauncher.appContext = RuntimeEnvironment.getApplication();
        // A new start of the program opens the store of this test's application.
        for (Class<?> c : new Class<?>[] {DataManager.class, DatabaseHelper.class}) {
            // The `instance` fields are private statics, so reflection is used to null them.
            Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    private static DownloadItem item(String name, String status) {
        DownloadItem item = new DownloadItem();
        item.downUrl = "http://localhost/" + name;
        item.name = name;
        item.src = "/sdcard/download/" + name;
        item.status = status;
        item.length = "1000";
        return item;
    }

    @Test
    public void downloadItemsAreStoredUpdatedAndDeleted() {
        DataManager store = DataManager.getInstance();
        DownloadItem a = item("a.mp4", "1");
        // `insert` returns the new row id, which is kept as a string so that update and delete can
        // find the row.
        a.id = String.valueOf(store.insert("TB_DownloadItem", a));
        DownloadItem b = item("b.mp4", "2");
        b.id = String.valueOf(store.insert("TB_DownloadItem", b));

        a.status = "4";
        // `updateBean` returns the number of rows changed: exactly one.
        assertEquals(1, store.updateBean("TB_DownloadItem", a));
        // Item a now has status 4 and matches; item b keeps status 2 and does not.
        ArrayList paused = store.query("TB_DownloadItem", COLUMNS, "status in (1,3,4,5)", "id", DownloadItem.class);
        assertEquals(1, paused.size());
        assertEquals("a.mp4", ((DownloadItem) paused.get(0)).name);
        assertEquals("4", ((DownloadItem) paused.get(0)).status);

        // After b is deleted, a query with no filter finds only a.
        assertEquals(1, store.delete("TB_DownloadItem", b));
        assertEquals(1, store.query("TB_DownloadItem", COLUMNS, null, null, DownloadItem.class).size());
    }

    @Test
    public void defaultRowsComeFromTheAssetWithTheirLogo() {
        SQLiteDatabase db = DatabaseHelper.getInstance().getReadableDatabase();
        try (Cursor c = db.rawQuery("select name, logo from TB_Bookmark", null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Home", c.getString(0));
            byte[] logo = c.getBlob(1);
            assertNotNull(logo);
            // The first row must be "Home" and have a non-null logo blob, checked here by its
            // first byte.
            assertEquals((byte) 0x89, logo[0]);
        }
    }
}
