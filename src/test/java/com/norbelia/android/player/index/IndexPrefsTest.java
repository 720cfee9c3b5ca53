/*
 * Tests the preference store and the per-extension and per-site play settings. Values are written
 * through the shared preferences or the settings classes, loaded again, and read back from the
 * static fields and getters.
 */
package com.norbelia.android.player.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The preference store and the per-extension and per-site play settings. */
@RunWith(RobolectricTestRunner.class)
public class IndexPrefsTest {
    private Context context;

    @Before
    public void setUp() {
        IndexTestSupport.mountStorage();
        context = RuntimeEnvironment.getApplication();
        // `Prefs` must be bound to the application before any load or save.
        Prefs.init(context);
    }

    @Test
    public void settingsScreenValuesAreRead() {
        // Writes under the same keys the settings screen uses; `commit` is synchronous, so the
        // loads below see the values.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(context.getString(com.norbelia.android.player.app.R.string.tp_pref_subtitle_font_size_key), "22")
                .putString(context.getString(com.norbelia.android.player.app.R.string.tp_pref_subtitle_font_color_key), "FFFF0000")
                .putString(context.getString(com.norbelia.android.player.app.R.string.tp_pref_subtitle_font_name_key), "serif")
                .putBoolean(context.getString(com.norbelia.android.player.app.R.string.tp_pref_list_index_alltype_key), true)
                .commit();
        Prefs.loadSubtitle();
        Prefs.loadIndexAllType();
        assertEquals(22, Prefs.subtitleFontSize);
        // The colour string "FFFF0000" is read as hex ARGB, so it becomes the int 0xFFFF0000.
        assertEquals(0xFFFF0000, Prefs.subtitleFontColor);
        assertEquals("serif", Prefs.subtitleFontName);
        assertTrue(Prefs.indexAllType);
    }

    @Test
    public void playTimeAndCheckTimesAreKept() {
        // 30000 + 40000 = 70000; the 5000 ms session adds nothing.
        Prefs.saveUseTPlayerDuration(30000);
        Prefs.saveUseTPlayerDuration(5000);
        Prefs.saveUseTPlayerDuration(40000);
        // Sessions under 10 s are not counted.
        assertEquals(70000, Prefs.getUseTPlayerDuration());
        Prefs.clearUseTPlayerDuration();
        assertEquals(0, Prefs.getUseTPlayerDuration());
    }

    @Test
    public void playerChoicePerExtensionAndSiteIsSavedAndLoaded() {
        LocalPlaySettings.load();
        // Finds the row for the mp4 extension by its key; the index stays -1 if there is none.
        int mp4 = -1;
        for (int i = 0; i < LocalPlaySettings.getItems().size(); i++) {
            if ("mp4".equals(((PlaySetting) LocalPlaySettings.getItems().get(i)).getKey())) {
                mp4 = i;
            }
        }
        assertTrue(LocalPlaySettings.setValue(mp4, 1));
        LocalPlaySettings.save();
        NetworkPlaySettings.load();
        // Before any change, this site's value is the default 3.
        assertEquals(3, NetworkPlaySettings.getValue("youku/ipad/m3u8"));
        // Row 0 is the youku/ipad/m3u8 site, as the check on its value after reloading shows.
        assertTrue(NetworkPlaySettings.setValue(0, 2));
        NetworkPlaySettings.save();

        LocalPlaySettings.load();
        NetworkPlaySettings.load();
        // The keys match without regard to case, so "MP4" finds the mp4 row, and avi still has the
        // default 3.
        assertEquals(1, LocalPlaySettings.getValue("MP4"));
        assertEquals(3, LocalPlaySettings.getValue("avi"));
        assertEquals(2, NetworkPlaySettings.getValue("YOUKU/ipad/m3u8"));
    }
}
