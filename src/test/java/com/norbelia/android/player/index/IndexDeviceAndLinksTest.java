/*
 * Checks that a device id survives a round trip. saveEsn writes .tplayer/esn.id under the storage
 * IndexTestSupport mounts. loadEsn reads the id back after the "esn" preferences are cleared, and
 * then stores it under "wifi_esn", so a later load still returns it after the file is deleted.
 */
package com.norbelia.android.player.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The device id kept in .tplayer/esn.id. */
@RunWith(RobolectricTestRunner.class)
public class IndexDeviceAndLinksTest {
    private File storage;
    private Context context;

    @Before
    public void setUp() {
        storage = IndexTestSupport.mountStorage();
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void deviceIdIsSavedAndReadBack() throws Exception {
        EsnLoader.saveEsn(context, 0x1234abcd);
        assertTrue(new File(storage, ".tplayer/esn.id").isFile());

        // Clearing the preferences forces the next load to come from the file alone.
        context.getSharedPreferences("esn", 0).edit().clear().commit();
        assertEquals(0x1234abcd, EsnLoader.loadEsn(context));
        // Read once from the file, it is kept in the preferences, which win over the file.
        assertEquals(0x1234abcd, context.getSharedPreferences("esn", 0).getInt("wifi_esn", -1));
        assertTrue(new File(storage, ".tplayer/esn.id").delete());
        // The file is gone, so this value can only come from the "wifi_esn" preference.
        assertEquals(0x1234abcd, EsnLoader.loadEsn(context));
    }
}
