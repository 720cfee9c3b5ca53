package com.norbelia.android.player.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.norbelia.android.player.app.R;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The device id kept in .tplayer/esn.id, and the hot links of the empty list. */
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

        context.getSharedPreferences("esn", 0).edit().clear().commit();
        assertEquals(0x1234abcd, EsnLoader.loadEsn(context));
        // Read once from the file, it is kept in the preferences, which win over the file.
        assertEquals(0x1234abcd, context.getSharedPreferences("esn", 0).getInt("wifi_esn", -1));
        assertTrue(new File(storage, ".tplayer/esn.id").delete());
        assertEquals(0x1234abcd, EsnLoader.loadEsn(context));
    }

    @Test
    public void hotLinksKeepThumbTitleAndUrlTogether() throws Exception {
        // Loaded once a process; a second call keeps what the first one made.
        HotLinks.load3(context);
        HotLinks.load3(context);

        assertTrue(HotLinks.count() >= 9);
        boolean youku = false;
        for (int i = 0; i < HotLinks.count(); i++) {
            if (HotLinks.getThumb(i) == R.drawable.tp_hot_site_ku6) {
                assertEquals("Ku6", HotLinks.getTitle(i));
                assertEquals("http://www.ku6.com", HotLinks.getUrl(i));
            }
            if (HotLinks.getThumb(i) == R.drawable.tp_hot_site_youku) {
                youku = true;
                assertEquals("Youku", HotLinks.getTitle(i));
                assertEquals("http://www.youku.com", HotLinks.getUri(i).toString());
            }
        }
        assertTrue(youku);
    }
}
