/*
 * Keeps one play setting per file extension, built from the MIME type registry and persisted
 * through PlaySetting in the preferences file named by prefsName. load builds a fresh list and map
 * and then swaps both in, and save writes back only the settings that changed. Lookups by position
 * or by extension return 3 when nothing matches, the same default PlaySetting uses. describe
 * reports the non-default entries, calling load first if the list is empty.
 */
package com.norbelia.android.player.index;

import com.norbelia.android.player.media.MimeTypeRegistry;
import com.norbelia.android.player.media.TLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class LocalPlaySettings {

    /**
     * Serves both as the SharedPreferences file name and as the log tag.
     */
    private static String prefsName = "<" + "LocalPlayUsingSettings" + ">";

    /**
     * Maps each lowercased extension to the same PlaySetting object held in items; load replaces
     * the map and the list together.
     */
    private static HashMap itemsByKey = new HashMap();

    /**
     * Keeps the registry's sorted extension order, so positions passed to setValue and
     * getValue(int) are indexes into this list.
     */
    private static List items = new ArrayList();

    /**
     * An out-of-range position changes nothing and returns false; a real change only marks the
     * setting dirty until save is called.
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
        // Lowercased to match the keys load stores; a null key throws NullPointerException.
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

        final ArrayList sortedKeys = MimeTypeRegistry.getInstance().getSortedExtensions();
        List newItems = new ArrayList();
        HashMap newItemsByKey = new HashMap();

        if (null != sortedKeys) {
            if (sortedKeys.size() > 0) {
                for (String key : (ArrayList<String>) sortedKeys) {
                    String lowerKey = key.toLowerCase();

                    // only extensions with a known mime type; non-video ones only when all types are indexed
                    final String mime = MimeTypeRegistry.getInstance().getMimeType(key);
                    if (null == mime || (!Prefs.indexAllType && !mime.startsWith("video/"))) {
                        continue;
                    }

                    PlaySetting newSetting = new PlaySetting(lowerKey);
                    newSetting.load(prefsName);
                    // Extensions that differ only in case merge into one entry at the first one's
                    // position; both read the same preference key, so the value copied over is the
                    // same.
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

        // Swapped in only after the loop completes; if the registry returns null or an empty list,
        // both become empty.
        itemsByKey = newItemsByKey;
        items = newItems;
    }

    public static void save() {
        if (null != items) {
            if (items.size() > 0) {
                TLog.verbose(prefsName, items.toString());
                // Each PlaySetting writes only if it is dirty, so unchanged entries cost no
                // preference write.
                for (Object obj : items) {
                    ((PlaySetting)obj).save(prefsName);
                }
            }
        }
    }

    public static StringBuffer describe() {

        final StringBuffer description = new StringBuffer();

        description.append("  >>local file default (" + Prefs.localPlayUsing + "," + Prefs.localPlayFrom + ")");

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
                // Only non-default values are listed; the trailer is All=3 when none differ,
                // otherwise Others=3, so mkv at 1 gives a line mkv=1 followed by Others=3.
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
