/*
 * Holds the app's settings as public static fields that other code reads directly, and fills them
 * from the default SharedPreferences through load and refresh methods, each covering one group:
 * local and streaming playback, view, index, upgrade checks, subtitles and advanced options. init
 * must run first. Methods on the default preferences check that both the context and the
 * preferences are set and otherwise do nothing; loadIndexAllType alone skips that check.
 * List-style values are stored as strings and parsed to ints, so a bad stored value makes a loader
 * log a warning, show a short error toast and leave the fields it had not yet reached unchanged.
 * Setters change the field and commit the preference together, while separate private files keep a
 * running usage duration and the last update, help and browser check times.
 */
package com.norbelia.android.player.index;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.b.device.Settings2;
import com.norbelia.android.player.app.R;
import com.norbelia.android.player.media.DeviceCompat;
import com.norbelia.android.player.media.TLog;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Preferences.
 */
public final class Prefs {
    /**
     * Set only by init. Used to resolve preference keys from string resources, to open the
     * separate named preference files and to show the error toasts.
     */
    private static Context context = null;
    /**
     * The default SharedPreferences for the context given to init. It stays null until then, which
     * turns every method that checks it into a no-op.
     */
    private static SharedPreferences preferences = null;

    /**
     * The default "play using" option for local playback.
     */
    public static int localPlayUsing = 0;

    /**
     * The default "play from" option for local playback.
     */
    public static int localPlayFrom = 0;

    /**
     * The default "play using" option for streaming playback.
     */
    public static int streamingPlayUsing = 0;

    /**
     * The default "play from" option for streaming playback.
     */
    public static int streamingPlayFrom = 0;

    /**
     * The default screen orientation.
     */
    public static int orientation = 4;

    /**
     * The default playlist layout.
     */
    public static int layout = 0;

    /**
     * The switch indicates whether the first launch action performed.
     */
    public static boolean firstLaunch = true;

    /**
     * The switch indicates whether to display instantly.
     */
    public static boolean displayInstant = true;

    /**
     * The switch indicates whether to display statusbar.
     */
    public static boolean statusbarVisible = true;

    /** The switches indicate how to index files on device. */
    public static boolean indexSystem = false, indexExternalStorage = false, indexDotprefix = false;
    /**
     * Read by loadIndexAllType and refreshIndex but not by loadIndex, so it stays false until one
     * of those two runs.
     */
    public static boolean indexAllType = false;

    /** The switch indicates whether to scan automatically. */
    public static boolean scanAutomatically = true;

    /** The switch indicates whether to display the existing thumbnail. */
    public static boolean displayThumbnail = true;

    /** The switch indicates whether to display digest. */
    public static boolean displayDigest = true;

    /** The options for checking update for T-Player. */
    public static int checkingInterval = 1;
    /**
     * Loaded together with checkingInterval by loadUpgrade, which keeps the current value when the
     * key is missing.
     */
    public static boolean checkingViaWifi = false;

    /**
     * Stored as a decimal string and parsed back by loadSubtitle and loadSubtitleByApp, so 24 is
     * what remains when nothing has been saved.
     */
    public static int subtitleFontSize = 24;
    /**
     * Stored and parsed as a decimal string like the size; which number maps to which style is not
     * decided in this class.
     */
    public static int subtitleFontStyle = 0;
    /**
     * Opaque white in ARGB. The stored text is parsed as hex, and the fallback is the decimal text
     * of the current value. For this default that text is "-1", which parsed as hex is also -1,
     * the same 0xFFFFFFFF.
     */
    public static int subtitleFontColor = 0xFFFFFFFF;
    /**
     * Read as a plain string with no parsing, so any stored text is accepted as the font name.
     */
    public static String subtitleFontName = "serif";

    /** The options for debug. */
    public static boolean debugEnabled = false;
    public static boolean autoPlayEnabled = true;

    /** The switch indicates whether to optimize multi cores. */
    public static boolean optimizeMultiCores = false;

    /**
     * Must run before the other methods, since nearly all of them return without effect while
     * context or preferences is null. Calling it again replaces both.
     */
    public static void init(final Context context) {
        TLog.info("<Prefs>", "init()......");
        Prefs.context = context;
        Prefs.preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Returns the stored flag, or def when the key is absent. Before init it returns false
     * whatever def is, because the local starts false and the read is skipped.
     */
    public static boolean isIndexObsolete(boolean def) {
        boolean indexObsolete = false;
        if (context != null && preferences != null) {
            indexObsolete = preferences.getBoolean(
                    context.getString(R.string.tp_pref_general_index_is_obsolete_key), def);
        }

        return indexObsolete;
    }

    /**
     * commit writes synchronously. No field mirrors this flag, so readers go through
     * isIndexObsolete. Before init the value is dropped.
     */
    public static void setIndexObsolete(boolean indexObsolete) {
        if (context != null && preferences != null) {
            preferences.edit()
                    .putBoolean(context.getString(R.string.tp_pref_general_index_is_obsolete_key),
                            indexObsolete).commit();
        }
    }

    /**
     * Reads the two local playback options, each saved as a string holding an int. The current
     * field value is the fallback, so a missing key leaves the field unchanged.
     */
    public static void loadLocal() {
        if (context != null && preferences != null) {
            TLog.info("<Prefs>", "loadLocal()...");
            try {
                int value = 0;

                // The old value is kept only for the debug line that follows.
                value = localPlayUsing;
                // A non-numeric stored string throws NumberFormatException here. The field is
                // assigned only after a successful parse, so it keeps its old value, and
                // localPlayFrom is then not read at all.
                localPlayUsing = Integer.parseInt(preferences.getString(
                        context.getString(R.string.tp_pref_play_local_using_key), String
                                .valueOf(localPlayUsing)));
                TLog.debug("<Prefs>", "defaultPlayUsing /old value = " + value + "new value = "
                        + localPlayUsing);

                value = localPlayFrom;
                localPlayFrom = Integer.parseInt(preferences.getString(context
                        .getString(R.string.tp_pref_play_local_from_key), String
                        .valueOf(localPlayFrom)));
                TLog.debug("<Prefs>", "defaultPlayFrom /old value = " + value + "new value = "
                        + localPlayFrom);
            } catch (Exception e) {
                // Any failure becomes a log warning plus a short toast. Fields assigned before the
                // failure keep their new values.
                TLog.warn("<Prefs>", "loadLocal() failed: " + e.toString());
                Toast.makeText(context, R.string.tp_status_error_preferences, Toast.LENGTH_SHORT)
                        .show();
            }
        }
    }

    /**
     * Mirrors loadLocal for the streaming options. It parses into a local newValue and assigns
     * each field only after the parse and the log line succeed.
     */
    public static void loadOnline() {
        if (context != null && preferences != null) {
            TLog.info("<Prefs>", "loadOnline()...");
            try {
                int value = 0;
                value = Prefs.streamingPlayUsing;
                int newValue = Integer.parseInt(preferences.getString(
                        context.getString(R.string.tp_pref_play_streaming_using_key), String
                                .valueOf(Prefs.streamingPlayUsing)));
                TLog.debug("<Prefs>", "defaultPlayUsing /old value = " + value + "new value = "
                        + newValue);
                // Assigning last means a parse failure above leaves streamingPlayUsing as it was.
                Prefs.streamingPlayUsing = newValue;

                value = Prefs.streamingPlayFrom;
                newValue = Integer.parseInt(preferences.getString(context
                        .getString(R.string.tp_pref_play_streaming_from_key), String
                        .valueOf(Prefs.streamingPlayFrom)));
                TLog.debug("<Prefs>", "defaultPlayFrom /old value = " + value + "new value = "
                        + newValue);
                Prefs.streamingPlayFrom = newValue;
            } catch (Exception e) {
                TLog.warn("<Prefs>", "loadOnline() failed: " + e.toString());
                Toast.makeText(context, R.string.tp_status_error_preferences, Toast.LENGTH_SHORT)
                        .show();
            }
        }
    }

    /**
     * Uses fixed defaults of true for the instant-display, first-launch and status bar switches
     * rather than their current values, so a missing key resets them to true. Layout falls back to
     * its current value. Two keys are literal strings, while the rest come from resources.
     */
    public static void loadView() {
        if (context != null && preferences != null) {
            TLog.info("<Prefs>", "loadView()...");
            try {
                displayInstant = preferences.getBoolean("display_instant", true);
                firstLaunch = preferences.getBoolean(
                        context.getString(R.string.tp_pref_display_firstlaunch_key), true);
                // If the stored layout fails to parse, the status bar read below is skipped and
                // statusbarVisible keeps its prior value.
                layout = Integer.parseInt(preferences.getString(context
                        .getString(R.string.tp_pref_display_layout_key), String.valueOf(layout)));
                statusbarVisible = preferences.getBoolean("statusbar_visible", true);
            } catch (Exception e) {
                TLog.warn("<Prefs>", "loadView() failed: " + e.toString());
                Toast.makeText(context, R.string.tp_status_error_preferences, Toast.LENGTH_SHORT)
                        .show();
            }
        }
    }

    /**
     * Re-reads view settings using the current values as fallbacks. Layout and status bar go into
     * locals and are copied to the fields only after the try, so a failure part way through leaves
     * them as they were.
     */
    public static void refreshView() {
        if (context != null && preferences != null) {
            TLog.info("<Prefs>", "refreshView()...");
            // Seeded from the current fields, so that after an exception the copy-back below
            // writes the same values again.
            boolean valueB = statusbarVisible;
            int value = layout;

            try {
                Prefs.displayInstant = preferences.getBoolean("display_instant", displayInstant);
                firstLaunch = preferences.getBoolean(
                        context.getString(R.string.tp_pref_display_firstlaunch_key), firstLaunch);
                // The fallback is the literal "4", not the current orientation, so a missing key
                // resets orientation to 4 even if it was changed in memory.
                orientation = Integer.parseInt(preferences.getString(context
                        .getString(R.string.tp_pref_display_orientation_key), "4"));
                TLog.debug("<Prefs>", "orientation is " + orientation);

                value = Integer.parseInt(preferences.getString(context
                        .getString(R.string.tp_pref_display_layout_key), String.valueOf(layout)));
                valueB = preferences.getBoolean("statusbar_visible", statusbarVisible);

                displayThumbnail = preferences.getBoolean("display_thumbnail", displayThumbnail);
                displayDigest = preferences.getBoolean("display_digest", displayThumbnail);
            } catch (Exception e) {
                TLog.warn("<Prefs>", "refreshView() failed: " + e.toString());
                Toast.makeText(context, R.string.tp_status_error_preferences, Toast.LENGTH_SHORT)
                        .show();
            }

            TLog.debug("<Prefs>", "display_layout /old value = " + layout + "; new value = "
                    + value);
            // The comparison only avoids assigning an equal value; the outcome is the same as
            // assigning value directly.
            if (layout != value) {
                layout = value;
            }

            TLog.debug("<Prefs>", "statusbar_visible old value = " + statusbarVisible
                    + "; new value = " + valueB);
            if (statusbarVisible != valueB) {
                statusbarVisible = valueB;
            }
        }
    }

    /**
     * Reads only the all-type switch, with a fixed default of false. Unlike the other loaders it
     * does not check for init first. Any exception takes the same warning-and-toast path.
     */
    public static void loadIndexAllType() {
        try {
            indexAllType = preferences.getBoolean(
                    context.getString(R.string.tp_pref_list_index_alltype_key), false);
            TLog.debug("<Prefs>", "isIndexAllType " + indexAllType);
        } catch (Exception e) {
            TLog.warn("<Prefs>", "load isIndexAllType failed: " + e.toString());
            Toast.makeText(context, R.string.tp_status_error_preferences, Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Reads the index switches with fixed defaults: false for system, dot prefix and external
     * storage, true for automatic scan. A missing key therefore resets a switch rather than
     * keeping its current value. indexAllType is not read here.
     */
    public static void loadIndex() {
        if (context != null && preferences != null) {
            TLog.info("<Prefs>", "loadIndex()...");
            try {
                // The external storage switch is read only when DeviceCompat.getOtherSdCard()
                // returns non-null. Otherwise the field keeps whatever it held, including a true
                // set by enableIndexExternalStorage.
                if (null != DeviceCompat.getOtherSdCard()) {
                    indexExternalStorage = preferences.getBoolean(
                            context.getString(R.string.tp_pref_list_index_external_storage_key),
                            false);
                }
                indexSystem = preferences.getBoolean(
                        context.getString(R.string.tp_pref_list_index_system_key), false);
                indexDotprefix = preferences.getBoolean(
                        context.getString(R.string.tp_pref_list_index_dotprefix_key), false);
                scanAutomatically = preferences.getBoolean(
                        context.getString(R.string.tp_pref_list_scan_automatically_key), true);

                // The thumbnail switch falls back to its current value, so a missing key keeps it.
                displayThumbnail = preferences.getBoolean("display_thumbnail", displayThumbnail);
                displayDigest = preferences.getBoolean("display_digest", displayThumbnail);

            } catch (Exception e) {
                TLog.warn("<Prefs>", "loadIndex() failed: " + e.toString());
                Toast.makeText(context, R.string.tp_status_error_preferences, Toast.LENGTH_SHORT)
                        .show();
            }
        }
    }

    /**
     * Reads all index switches into locals seeded from the current fields, logs each old and new
     * pair, then copies the locals back. If a read throws, the values read before it are still
     * applied and the rest stay as they were.
     */
    public static void refreshIndex() {
        if (context != null && preferences != null) {
            TLog.info("<Prefs>", "refreshIndex()...");
            boolean valueS = indexSystem;
            boolean valueD = indexDotprefix;
            boolean valueA = indexAllType;
            boolean valueAU = scanAutomatically;
            // Starts false rather than at the field value. It is written back only under the same
            // getOtherSdCard check that guards its read.
            boolean valueE = false;
            // Read only so that it can be logged; nothing in this method stores or acts on it.
            boolean indexObsolete = false;

            try {
                if (null != DeviceCompat.getOtherSdCard()) {
                    valueE = preferences.getBoolean(
                            context.getString(R.string.tp_pref_list_index_external_storage_key),
                            indexExternalStorage);
                }
                valueS = preferences.getBoolean(
                        context.getString(R.string.tp_pref_list_index_system_key), indexSystem);
                valueD = preferences.getBoolean(
                        context.getString(R.string.tp_pref_list_index_dotprefix_key),
                        indexDotprefix);
                valueA = preferences.getBoolean(
                        context.getString(R.string.tp_pref_list_index_alltype_key), indexAllType);
                valueAU = preferences.getBoolean(
                        context.getString(R.string.tp_pref_list_scan_automatically_key),
                        scanAutomatically);
                indexObsolete = preferences.getBoolean(
                        context.getString(R.string.tp_pref_general_index_is_obsolete_key), false);
            } catch (Exception e) {
                TLog.warn("<Prefs>", "refreshIndex() failed: " + e.toString());
                Toast.makeText(context, R.string.tp_status_error_preferences, Toast.LENGTH_SHORT)
                        .show();
            }

            if (null != DeviceCompat.getOtherSdCard()) {
                TLog.debug("<Prefs>", "index_system /old value = " + indexExternalStorage
                        + "; new value = " + valueE);
            }
            TLog.debug("<Prefs>", "index_system /old value = " + indexSystem + "; new value = "
                    + valueS);
            TLog.debug("<Prefs>", "index_dotprefix /old value = " + indexDotprefix
                    + "; new value = " + valueD);
            TLog.debug("<Prefs>", "index_alltype /old value = " + indexAllType + "; new value = "
                    + valueA);
            TLog.debug("<Prefs>", "scan_automatically /old value = " + scanAutomatically
                    + "; new value = " + valueAU);
            TLog.debug("<Prefs>", "index_is_obsolete = " + indexObsolete);

            // The copy-back runs after the try, so the fields get the new values even when the
            // catch above has already shown the error toast.
            scanAutomatically = valueAU;

            indexSystem = valueS;
            indexDotprefix = valueD;
            indexAllType = valueA;
            if (null != DeviceCompat.getOtherSdCard()) {
                indexExternalStorage = valueE;
            }
        }
    }

    /**
     * Parses the check interval from its string with the current value as fallback, then reads the
     * Wi-Fi switch the same way. The debug line after the try reports whatever values resulted,
     * including after a failure.
     */
    public static void loadUpgrade() {
        if (context != null && preferences != null) {
            TLog.info("<Prefs>", "loadUpgrade()...");
            try {
                checkingInterval = Integer
                        .parseInt(preferences.getString(
                                context.getString(R.string.tp_pref_checking_interval_key),
                                String.valueOf(checkingInterval)));
                checkingViaWifi = preferences.getBoolean(
                        context.getString(R.string.tp_pref_checking_via_key), checkingViaWifi);
            } catch (Exception e) {
                TLog.warn("<Prefs>", "loadUpgrade() failed: " + e.toString());
                Toast.makeText(context, R.string.tp_status_error_preferences, Toast.LENGTH_SHORT)
                        .show();
            }

            TLog.debug("<Prefs>", "checking_interval = " + checkingInterval + ", WiFi only = "
                    + checkingViaWifi);
        }
    }

    /**
     * Clears the field and persists false. Later runs of loadView or refreshView therefore read
     * false instead of their true defaults.
     */
    public static void disableFirstLaunch() {
        if (context != null && preferences != null) {
            firstLaunch = false;
            preferences.edit()
                    .putBoolean(context.getString(R.string.tp_pref_display_firstlaunch_key), false)
                    .commit();
        }
    }

    /**
     * Sets and persists true without looking at getOtherSdCard. loadIndex and refreshIndex read
     * the stored value back only when that call returns non-null.
     */
    public static void enableIndexExternalStorage() {
        if (context != null && preferences != null) {
            indexExternalStorage = true;
            preferences
                    .edit()
                    .putBoolean(
                            context.getString(R.string.tp_pref_list_index_external_storage_key),
                            true).commit();
        }
    }

    /**
     * Parses size and style as decimal and color as hex, and reads the name as raw text. Each
     * falls back to its current field, so missing keys change nothing.
     */
    public static void loadSubtitle() {
        if (context != null && preferences != null) {
            TLog.info("<Prefs>", "loadSubtitle()...");
            try {
                subtitleFontSize = Integer.parseInt(preferences.getString(context
                        .getString(R.string.tp_pref_subtitle_font_size_key),
                        String.valueOf(subtitleFontSize)));
                subtitleFontStyle = Integer.parseInt(preferences.getString(context
                        .getString(R.string.tp_pref_subtitle_font_style_key),
                        String.valueOf(subtitleFontStyle)));
                // Long.parseLong lets values above 0x7FFFFFFF parse. For example, "FF00FF00" gives
                // 4278255360, and the int cast keeps the low 32 bits, 0xFF00FF00, which is
                // negative as an int.
                subtitleFontColor = (int) Long.parseLong(preferences.getString(context
                        .getString(R.string.tp_pref_subtitle_font_color_key),
                        String.valueOf(subtitleFontColor)), 16);
                subtitleFontName = preferences.getString(context
                        .getString(R.string.tp_pref_subtitle_font_name_key), subtitleFontName);
            } catch (Exception e) {
                TLog.warn("<Prefs>", "loadSubtitle() failed: " + e.toString());
                Toast.makeText(context, R.string.tp_status_error_preferences, Toast.LENGTH_SHORT)
                        .show();
            }
        }
    }

    /**
     * Performs the same reads, parses and fallbacks as loadSubtitle; only the log and warning text
     * differ.
     */
    public static void loadSubtitleByApp() {
        if (context != null && preferences != null) {
            TLog.info("<Prefs>", "loadSubtitleByApp()...");
            try {
                subtitleFontSize = Integer.parseInt(preferences.getString(context
                        .getString(R.string.tp_pref_subtitle_font_size_key),
                        String.valueOf(subtitleFontSize)));
                subtitleFontStyle = Integer.parseInt(preferences.getString(context
                        .getString(R.string.tp_pref_subtitle_font_style_key),
                        String.valueOf(subtitleFontStyle)));
                subtitleFontColor = (int) Long.parseLong(preferences.getString(context
                        .getString(R.string.tp_pref_subtitle_font_color_key),
                        String.valueOf(subtitleFontColor)), 16);
                subtitleFontName = preferences.getString(context
                        .getString(R.string.tp_pref_subtitle_font_name_key), subtitleFontName);
            } catch (Exception e) {
                TLog.warn("<Prefs>", "loadSubtitleByApp() failed: " + e.toString());
                Toast.makeText(context, R.string.tp_status_error_preferences, Toast.LENGTH_SHORT)
                        .show();
            }
        }
    }

    /**
     * The multi-core switch is read only when DeviceCompat.getPlayerMode() returns more than 1;
     * otherwise the field keeps its value. The method then sets Settings2.enabled from the
     * home-network auto-detect key, with its current value as fallback, so it changes state held
     * outside this class.
     */
    public static void loadAdvance() {
        if (context != null && preferences != null) {
            TLog.info("<Prefs>", "loadAdvance()...");
            try {
                if (DeviceCompat.getPlayerMode() > 1) {
                    optimizeMultiCores = preferences
                            .getBoolean(
                                    context.getString(
                                            R.string.tp_pref_advance_optimize_for_multi_cores_key),
                                    optimizeMultiCores);
                    TLog.debug("<Prefs>", "optimized for multi core: " + optimizeMultiCores);
                }

                Settings2.enabled = preferences
                        .getBoolean(context
                                .getString(R.string.tp_pref_advance_home_network_auto_detect_key),
                                Settings2.enabled);
                TLog.debug("<Prefs>", "vihome supported: " + Settings2.enabled);
            } catch (Exception e) {
                TLog.warn("<Prefs>", "loadAdvance() failed: " + e.toString());
                Toast.makeText(context, R.string.tp_status_error_preferences, Toast.LENGTH_SHORT)
                        .show();
            }
        }
    }

    /**
     * Performs the same reads as loadAdvance, with the same player mode condition and fallbacks;
     * only the log text differs.
     */
    public static void loadAdvanceByApp() {
        if (context != null && preferences != null) {
            TLog.info("<Prefs>", "loadAdvanceByApp()...");
            try {
                if (DeviceCompat.getPlayerMode() > 1) {
                    optimizeMultiCores = preferences
                            .getBoolean(
                                    context.getString(
                                            R.string.tp_pref_advance_optimize_for_multi_cores_key),
                                    optimizeMultiCores);
                    TLog.debug("<Prefs>", "optimized for multi core: " + optimizeMultiCores);
                }

                Settings2.enabled = preferences
                        .getBoolean(context
                                .getString(R.string.tp_pref_advance_home_network_auto_detect_key),
                                Settings2.enabled);
                TLog.debug("<Prefs>", "vihome supported: " + Settings2.enabled);
            } catch (Exception e) {
                TLog.warn("<Prefs>", "loadAdvanceByApp() failed: " + e.toString());
                Toast.makeText(context, R.string.tp_status_error_preferences, Toast.LENGTH_SHORT)
                        .show();
            }
        }
    }

    /**
     * Loads orientation and the four play options in one try. Orientation falls back to "4"; the
     * others fall back to their current values. A parse failure stops at that key and leaves every
     * later one unchanged.
     */
    public static void loadPlaybackByApp() {
        if (context != null && preferences != null) {
            TLog.info("<Prefs>", "loadPlaybackByApp()...");
            try {
                orientation = Integer.parseInt(preferences.getString(context
                        .getString(R.string.tp_pref_display_orientation_key), "4"));
                TLog.debug("<Prefs>", "orientation is " + orientation);

                // If defaultPlayUsing was set, use it directly.
                localPlayUsing = Integer.parseInt(preferences.getString(context
                        .getString(R.string.tp_pref_play_local_using_key),
                        String.valueOf(localPlayUsing)));
                streamingPlayUsing = Integer.parseInt(preferences.getString(context
                        .getString(R.string.tp_pref_play_streaming_using_key),
                        String.valueOf(streamingPlayUsing)));
                TLog.debug("<Prefs>", "defaultPlayUsing (" + localPlayUsing + ", "
                        + streamingPlayUsing + ")");

                // If defaultPlayFrom was set, use it directly.
                localPlayFrom = Integer.parseInt(preferences.getString(context
                        .getString(R.string.tp_pref_play_local_from_key),
                        String.valueOf(localPlayFrom)));
                streamingPlayFrom = Integer.parseInt(preferences.getString(context
                        .getString(R.string.tp_pref_play_streaming_from_key),
                        String.valueOf(streamingPlayFrom)));
                TLog.debug("<Prefs>", "defaultPlayFrom (" + localPlayFrom + ", "
                        + streamingPlayFrom + ")");
            } catch (Exception e) {
                TLog.warn("<Prefs>", "loadPlaybackByApp() failed: " + e.toString());
                Toast.makeText(context, R.string.tp_status_error_preferences, Toast.LENGTH_SHORT)
                        .show();
            }
        }
    }

    /**
     * The parameter shadows the field, hence the class-qualified assignment. loadAdvance reads the
     * stored value back only when the player mode is above 1.
     */
    public static void setOptimizeMultiCores(boolean optimizeMultiCores) {
        if (context != null && preferences != null) {
            Prefs.optimizeMultiCores = optimizeMultiCores;
            preferences
                    .edit()
                    .putBoolean(
                            context.getString(R.string.tp_pref_advance_optimize_for_multi_cores_key),
                            optimizeMultiCores).commit();
        }
    }

    /**
     * Stored as a string because the loaders read layout through Integer.parseInt; for example, 2
     * is saved as "2".
     */
    public static void setLayout(int layout) {
        if (context != null && preferences != null) {
            Prefs.layout = layout;
            preferences.edit()
                    .putString(context.getString(R.string.tp_pref_display_layout_key),
                            String.valueOf(layout)).commit();
        }
    }

    /**
     * 累加保存使用T-Player的时长
     * 
     * @param duration
     *            本次使用时长(毫秒),小于10秒则忽略
     */
    public static void saveUseTPlayerDuration(long duration) {
        // A negative duration or a missing context returns at once. Durations from 0 to 9999 ms
        // also return, but only after the stored total has been read and logged.
        if (null == context || duration < 0) {
            return;
        }
        // 10 * 1000 = 10000 ms. A 9999 ms session is dropped, while a 10000 ms session is added.
        final long MIN_DURATION = 10 * 1000;

        TLog.info("<Prefs>", "saveUseTPlayerDuration()..." + duration);

        final String STRING = "use_tplayer_duration";
        // A separate private file rather than the default preferences, so only the context from
        // init is needed, not the preferences field.
        SharedPreferences data = context.getSharedPreferences(STRING, context.MODE_PRIVATE);
        long legacyDuration = data.getLong("duration", 0);
        TLog.info("<Prefs>", "legacy use_tplayer_duration is " + legacyDuration);
        // 1。判断时长,如果不小于10秒,则需要累加保存
        if (duration < MIN_DURATION) {
            TLog.info("<Prefs>", "use_tplayer_duration <10s, so ignored");
            return;
        }

        // 2。累加入之前的保存值
        long expectedDuration = legacyDuration + duration;
        TLog.info("<Prefs>", "use_tplayer_duration should add " + duration);
        // commit writes synchronously, so the read on data in the final log line already reports
        // the new total.
        SharedPreferences.Editor editor = context.getSharedPreferences(STRING, context.MODE_PRIVATE)
                .edit();
        editor.putLong("duration", expectedDuration);
        editor.commit();

        TLog.info("<Prefs>",
                "now use_tplayer_duration amount to " + data.getLong("duration", 0));
    }

    /**
     * 读取累计使用T-Player的时长
     */
    public static long getUseTPlayerDuration() {
        // Returns 0 before init and when no duration has been stored.
        long result = 0;
        if (null == context) {
            return result;
        }
        TLog.info("<Prefs>", "loadUseTPlayerDuration()...");

        final String STRING = "use_tplayer_duration";
        SharedPreferences data = context.getSharedPreferences(STRING, context.MODE_PRIVATE);
        result = data.getLong("duration", 0);

        return result;
    }

    /** 清除累计使用T-Player的时长 */
    public static void clearUseTPlayerDuration() {
        if (null == context) {
            return;
        }
        TLog.info("<Prefs>", "clearUseTPlayerDuration()...");

        final String STRING = "use_tplayer_duration";
        SharedPreferences data = context.getSharedPreferences(STRING, context.MODE_PRIVATE);
        // An absent or zero total needs no write, so the method returns without opening an editor.
        if (0 == data.getLong("duration", 0)) {
            TLog.verbose("<Prefs>", "no need clear");
            return;
        }

        SharedPreferences.Editor editor = context.getSharedPreferences(STRING, context.MODE_PRIVATE)
                .edit();
        editor.putLong("duration", 0);
        editor.commit();

        // Reads the value back after commit to confirm it is 0, and logs a warning otherwise.
        long duration = data.getLong("duration", 0);
        if (0 == duration) {
            TLog.verbose("<Prefs>", "duration is cleared");
        } else {
            TLog.warn("<Prefs>", "failed to clear, now duration is " + duration);
        }
    }

    /** 保存最近一次检查升级的时间 */
    public static void setLastCheckUpdate(long lastChecking) {
        // Stores the value as given. The log formats it as milliseconds since the epoch in the
        // device's default time zone. The check_update file also holds last_checking_browser under
        // another key, so the two do not overwrite each other.
        if (null == context) {
            return;
        }

        SharedPreferences.Editor editor = context.getSharedPreferences("check_update",
                context.MODE_PRIVATE).edit();
        editor.putLong("last_checking", lastChecking);
        editor.commit();

        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        TLog.warn("<Prefs>", "setLastCheckUpdate() / last_checking = "
                + format.format(new Date(lastChecking)));
    }

    /**
     * Returns 0 before init or when nothing is stored; the log then shows the epoch itself.
     */
    public static long getLastCheckUpdate() {
        long value = 0;
        if (null == context) {
            return value;
        }

        value = context.getSharedPreferences("check_update", context.MODE_PRIVATE).getLong(
                "last_checking", 0);
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        TLog.warn("<Prefs>", "getLastCheckUpdate() / last_checking = "
                + format.format(new Date(value)));
        return value;
    }

    /** 保存最近一次 help us 的时间 */
    public static void setLastHelpUs(long lastHelpUs) {
        // Uses its own help_us file. Like the other timestamp setters, it logs the formatted time
        // at warning level.
        if (null == context) {
            return;
        }

        SharedPreferences.Editor editor = context.getSharedPreferences("help_us",
                context.MODE_PRIVATE).edit();
        editor.putLong("last_help_us", lastHelpUs);
        editor.commit();

        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        TLog.warn("<Prefs>",
                "setLastHelpUs() / last_help_us = " + format.format(new Date(lastHelpUs)));
    }

    /**
     * Returns 0 before init or when no time has been saved.
     */
    public static long getLastHelpUs() {
        long lastHelpUs = 0;
        if (null == context) {
            return lastHelpUs;
        }

        lastHelpUs = context.getSharedPreferences("help_us", context.MODE_PRIVATE).getLong(
                "last_help_us", 0);
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        TLog.warn("<Prefs>", "getLastHelpUs() / last_help_us = "
                + format.format(new Date(lastHelpUs)));
        return lastHelpUs;
    }

    /**
     * 保存最近一次检查浏览器的时间
     * 
     * @param lastCheckBrowser
     */
    public static void setLastCheckBrowser(long lastCheckBrowser) {
        // Shares the check_update file with setLastCheckUpdate but uses its own key, so each
        // timestamp is kept separately.
        if (null == context) {
            return;
        }

        SharedPreferences.Editor editor = context.getSharedPreferences("check_update",
                context.MODE_PRIVATE).edit();
        editor.putLong("last_checking_browser", lastCheckBrowser);
        editor.commit();

        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        TLog.warn("<Prefs>", "setLastCheckBrowser() / last_checking_browser = "
                + format.format(new Date(lastCheckBrowser)));
    }

    /**
     * Returns 0 before init or when the key is absent, independently of the update check time
     * stored in the same file.
     */
    public static long getLastCheckBrowser() {
        long lastCheckBrowser = 0;
        if (null == context) {
            return lastCheckBrowser;
        }

        lastCheckBrowser = context.getSharedPreferences("check_update", context.MODE_PRIVATE)
                .getLong("last_checking_browser", 0);
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        TLog.warn("<Prefs>", "getLastCheckBrowser() / last_checking_browser = "
                + format.format(new Date(lastCheckBrowser)));
        return lastCheckBrowser;
    }
}
