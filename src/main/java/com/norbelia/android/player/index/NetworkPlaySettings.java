/*
 * Keeps one play setting per streaming site, with keys taken from the app's website-entries string
 * array and stored through PlaySetting in the preferences file named by prefsName. load rebuilds
 * the list and map and swaps both in at the end, and save writes back only the entries that
 * changed. Any lookup that finds nothing returns 3, the default value. describe summarises the
 * entries that differ from 3, loading them first if the list is empty.
 */
package com.norbelia.android.player.index;

import com.norbelia.android.player.app.PlayerLauncher;
import com.norbelia.android.player.app.R;
import com.norbelia.android.player.media.TLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class NetworkPlaySettings {

    private static String prefsName = "<" + "NetworkPlayUsingSettings" + ">";

    /**
     * Lowercased site key to the same PlaySetting instance held in items; load replaces both
     * together.
     */
    private static HashMap itemsByKey = new HashMap();

    /**
     * Order follows the string array resource, and positions used by setValue and getValue(int)
     * index into it.
     */
    private static List items = new ArrayList();

    /**
     * Returns false and changes nothing for a position outside the list; the new value stays
     * unsaved until save.
     */
    public static boolean setValue(int position, int value) {
        if (null != items && position >= 0 && position < items.size()) {
            ((PlaySetting)items.get(position)).setValue(value);
            return true;
        }
        return false;
    }

    public static int getValue(int position) {
        if (null != items && position >= 0 && position < items.size()) {
            return ((PlaySetting)items.get(position)).getValue();
        }
        return 3;
    }

    public static int getValue(String key) {
        // Lowercased so the lookup matches load's stored keys; a null key throws
        // NullPointerException.
        key = key.toLowerCase();
        if (null != itemsByKey && itemsByKey.containsKey(key) && null != itemsByKey.get(key)) {
            return ((PlaySetting)itemsByKey.get(key)).getValue();
        }
        return 3;
    }

    public static List getItems() {
        return items;
    }

    public static void load() {
        List newItems = new ArrayList();
        HashMap newItemsByKey = new HashMap();

        String keys[] = null;
        // Without an application context keys stays null and load ends with an empty list and map.
        if (null != PlayerLauncher.appContext) {
            keys = PlayerLauncher.appContext.getResources().getStringArray(R.array.tp_dialog_websites_entries);
        }
        if (null != keys) {
            if (keys.length > 0) {
                for (String key : keys) {
                    String lowerKey = key.toLowerCase();
                    PlaySetting newSetting = new PlaySetting(lowerKey);
                    newSetting.load(prefsName);
                    // Entries equal apart from case collapse into the first one; both read the
                    // same preference key, so the copied value does not differ.
                    if (newItemsByKey.containsKey(lowerKey)) {
                        ((PlaySetting)newItemsByKey.get(lowerKey)).setValue(newSetting.getValue());
                    } else {
                        newItemsByKey.put(lowerKey, newSetting);
                        newItems.add(newSetting);
                    }
                }

                TLog.verbose(prefsName, newItems.toString());

            }
        }

        // Assigned only after the loop, so lookups see either the old pair or the complete new
        // one.
        itemsByKey = newItemsByKey;
        items = newItems;
    }

    public static void save() {
        if (null != items) {
            if (items.size() > 0) {
                TLog.verbose(prefsName, items.toString());
                for (Object obj : items) {
                    ((PlaySetting)obj).save(prefsName);
                }
            }
        }
    }

    public static StringBuffer describe() {

        final StringBuffer description = new StringBuffer();

        description.append(">>  streaming default (" + Prefs.streamingPlayUsing + "," + Prefs.streamingPlayFrom + ")");

        if (null == items || items.size() == 0) {
            load();
        }

        if (null == items) {
            return description;
        }

        if (items.size() > 0) {

            int hited = 0;
            for (Object obj : items) {
                final PlaySetting setting = (PlaySetting)obj;
                // Lists only sites whose value is not 3, then adds All=3 when none were listed or
                // Others=3 when some were.
                if (3 != setting.getValue()) {
                    description.append("\n    >>" + setting.getKey() + "=" + setting.getValue());
                    hited++;
                }
            }

            if (hited == 0) {
                description.append("\n    >>" + "All" + "=" + 3);
                return description;
            } else {
                description.append("\n    >>" + "Others" + "=" + 3);
                return description;
            }
        }

        return description;

    }

}
