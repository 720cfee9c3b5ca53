/*
 * Drives the settings screens under Robolectric. The preferences screen must hold each listed key,
 * and its click listeners start the local and streaming type screens. On the local type screen a
 * list row opens a choice dialog: its positive button saves the picked index to shared
 * preferences, and its neutral button leaves the saved value as it was. The streaming screen is
 * checked the same way against the network play settings. The help screen must load its bundled
 * HTML asset into a WebView. Each test builds its own activity through setup(), so create, start
 * and resume have run before any assert.
 */
package com.norbelia.android.player.app.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.norbelia.android.player.app.R;
import com.norbelia.android.player.index.LocalPlaySettings;
import com.norbelia.android.player.index.NetworkPlaySettings;
import com.norbelia.android.player.index.PlaySetting;

import java.io.InputStream;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The preferences screen, the per-type player screens and help. */
@RunWith(RobolectricTestRunner.class)
public class MiscScreensTest
{
    @Test
    public void thePreferencesScreenHoldsTheKeysAndOpensTheTypeScreens()
    {
        PrefsActivity prefs = Robolectric.buildActivity(PrefsActivity.class).setup().get();
        int[] keys = {R.string.tp_pref_play_local_using_key, R.string.tp_pref_display_orientation_key,
                R.string.tp_pref_subtitle_font_color_key, R.string.tp_pref_checking_interval_key,
                R.string.tp_pref_list_index_system_key, R.string.tp_pref_helpus_share_key};
        for (int key : keys)
        {
            // The key's own string is the assertion message, so a missing preference fails with
            // the key it was looking for.
            assertNotNull(prefs.getString(key), prefs.findPreference(prefs.getString(key)));
        }

        Preference local = prefs.findPreference(prefs.getString(R.string.tp_pref_play_local_type_key));
        // The listener is called directly rather than through a view click. Started intents come
        // off the shadow's queue one at a time, so each getNextStartedActivity call reads the
        // intent from the click just before it.
        local.getOnPreferenceClickListener().onPreferenceClick(local);
        assertEquals(LocalTypesActivity.class.getName(),
                shadowOf(prefs).getNextStartedActivity().getComponent().getClassName());
        Preference streaming = prefs.findPreference(prefs.getString(R.string.tp_pref_play_streaming_type_key));
        streaming.getOnPreferenceClickListener().onPreferenceClick(streaming);
        assertEquals(StreamingTypesActivity.class.getName(),
                shadowOf(prefs).getNextStartedActivity().getComponent().getClassName());

        // The feedback entry is checked through the intent set on the preference, not by clicking
        // it.
        Intent feedback = prefs.findPreference(prefs.getString(R.string.tp_pref_helpus_feedback_key)).getIntent();
        assertEquals(FeedbackActivity.class.getName(), feedback.getComponent().getClassName());
    }

    @Test
    public void choosingAPlayerForAFileTypeIsSavedOnOk()
    {
        LocalTypesActivity screen = Robolectric.buildActivity(LocalTypesActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.TypeListEntries);
        assertTrue(list.getAdapter().getCount() > 0);
        PlaySetting first = (PlaySetting) LocalPlaySettings.getItems().get(0);

        View row = list.getAdapter().getView(0, null, list);
        // The adapter's row 0 must show the key of LocalPlaySettings item 0, which ties list
        // position to settings index for the reads below.
        assertEquals(first.getKey(), ((TextView) row.findViewById(R.id.textView1)).getText().toString());
        list.performItemClick(row, 0, 0);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Picks choice index 2, commits it with the positive button, then idles the main looper so
        // posted work runs before the row is rebuilt and read.
        shadowOf(dialog).clickOnItem(2);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        String[] names = screen.getResources().getStringArray(R.array.tp_dialog_play_using_settings_entries);
        row = list.getAdapter().getView(0, null, list);
        // The rebuilt row shows the entry name at the saved index, and the preferences file stores
        // the raw index, 2, under the item's key.
        assertEquals(names[2], ((TextView) row.findViewById(R.id.textView2)).getText().toString());
        assertEquals(2, screen.getSharedPreferences("<LocalPlayUsingSettings>", Context.MODE_PRIVATE)
                .getInt(first.getKey(), -1));

        // another choice, then Cancel: the row keeps the saved choice
        list.performItemClick(row, 0, 0);
        dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(1);
        // Choice 1 followed by the neutral button must leave index 2 in place. It is read back
        // through LocalPlaySettings.getValue(0) rather than from the file.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, LocalPlaySettings.getValue(0));
    }

    @Test
    public void theStreamingScreenListsTheSites()
    {
        StreamingTypesActivity screen = Robolectric.buildActivity(StreamingTypesActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.TypeListEntries);
        assertTrue(list.getAdapter().getCount() > 0);
        // The current value is recorded first, so the assertion does not depend on what earlier
        // tests saved.
        int before = NetworkPlaySettings.getValue(0);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.tp_pref_play_streaming_using_title), shadowOf(dialog).getTitle());
        // Always picks an index different from the current one (2 if it is 1, otherwise 1), so a
        // save made by the neutral button would show up as a changed value.
        shadowOf(dialog).clickOnItem(before == 1 ? 2 : 1);
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before, NetworkPlaySettings.getValue(0));
    }

    @Test
    public void helpShowsTheBundledPage() throws Exception
    {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        String page = help.getString(R.string.tp_dialog_help_file);
        WebView view = help.findViewById(R.id.HelpView);
        assertEquals("file:///android_asset/" + page, shadowOf(view).getLastLoadedUrl());
        try (InputStream in = help.getAssets().open(page))
        {
            // The \A delimiter matches only at the start of input, so Scanner returns the whole
            // asset as one token.
            String html = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            assertTrue(html.contains("<title>Help</title>"));
        }
    }
}
