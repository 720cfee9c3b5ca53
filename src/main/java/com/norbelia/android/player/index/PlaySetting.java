/*
 * Holds one integer setting under a string key, defaulting to 3 and persisted in a named
 * SharedPreferences file. A dirty flag tracks unsaved changes: setValue sets it only on a real
 * change, load clears it, and save writes only when it is set. Both load and save do nothing while
 * the application context is null.
 */
package com.norbelia.android.player.index;

import android.content.Context;
import android.content.SharedPreferences;

import com.norbelia.android.player.app.PlayerLauncher;

public final class PlaySetting {

    public PlaySetting(String key) {
        this.key = key;
        // The value field starts at 0, so this call does change it; dirty is also set explicitly,
        // so a setting that is never loaded is written on its first save.
        setValue(3);
        this.dirty = true;
    }

    public final String getKey() {
        return key;
    }

    public final void setValue(int value) {
        if (value != this.value) {
            this.value = value;
            this.dirty = true;
        }
    }

    public final int getValue() {
        return value;
    }

    public final void save(String prefsName) {
        if (null != PlayerLauncher.appContext && this.dirty) {
            final SharedPreferences preferences = PlayerLauncher.appContext.getSharedPreferences(prefsName,
                    Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = preferences.edit();
            editor.putInt(key, value);
            // commit writes synchronously and its result is ignored, so dirty is cleared even if
            // the write fails.
            editor.commit();
            this.dirty = false;
        }
    }

    public final void load(String prefsName) {
        if (null != PlayerLauncher.appContext) {
            final SharedPreferences preferences = PlayerLauncher.appContext.getSharedPreferences(prefsName,
                    Context.MODE_PRIVATE);

            // A key with no stored entry yields 3, matching the constructor's default.
            this.value = preferences.getInt(key, 3);
            this.dirty = false;
        }
    }

    @Override
    public final String toString() {
        return "(" + this.key + ", " + this.value + ", " + this.dirty + ")";
    }

    private boolean dirty;

    private String key;

    private int value;

}
