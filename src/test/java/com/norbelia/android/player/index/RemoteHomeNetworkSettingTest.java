package com.norbelia.android.player.index;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import com.b.device.Settings2;
import com.norbelia.android.player.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RemoteHomeNetworkSettingTest
{
    @Test
    public void homeNetworkPreferenceSwitchesTvDetection()
    {
        Context context = RuntimeEnvironment.getApplication();
        String key = context.getString(R.string.tp_pref_advance_home_network_auto_detect_key);
        Prefs.init(context);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, true).commit();
        Prefs.loadAdvanceByApp();
        assertTrue(Settings2.enabled);

        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, false).commit();
        Prefs.loadAdvance();
        assertFalse(Settings2.enabled);
    }
}
