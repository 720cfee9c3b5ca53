/*
 * Handles click, long click and selection events on the search result list. It keeps the
 * activity's selected entry, its last selected index and the adapter's highlighted row in step. A
 * click either returns the entry's file as a picked result in pick mode, or posts a delayed play
 * message when the file exists. A long click opens the activity's dialog 1. Entries are looked up
 * in the results list by row id rather than position, and each entry's artist and title serve as
 * directory and file name.
 */
package com.norbelia.android.player.app.media;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.norbelia.android.player.app.R;
import com.norbelia.android.player.index.CacheIndex;
import com.norbelia.android.player.index.HighlightedTitle;
import com.norbelia.android.player.media.DeviceCompat;
import com.norbelia.android.player.media.TLog;

import dalvik.system.VMRuntime;

import java.io.File;

final class SearchResultItemListener implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
        AdapterView.OnItemSelectedListener {

    final MediaActivity activity;

    private SearchResultItemListener(MediaActivity activity) {
        this.activity = activity;
    }

    SearchResultItemListener(MediaActivity activity, byte marker) {
        this(activity);
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    	TLog.verbose("<MediaActivity>","onItemClick()..." + "pos = " + position + ", id = " + id);
        // The range check comes before the cast, so only ids from 0 to size - 1 reach get. Events
        // for other ids, or for null entries, are ignored.
        if ((activity.results != null) && (id < activity.results.size()) && (id >= 0L)
                && (activity.results.get((int) id) != null)) {

            // lastSelectedIndex is updated only for positions the list view currently holds.
            if ((position >= 0) && (position < activity.listView.getCount())) {
                activity.lastSelectedIndex = position;
            }
            // This is a reference comparison, so tapping the entry that is already selected skips
            // the adapter refresh.
            if (activity.selectedEntry != activity.results.get((int) id)) {
                TLog.debug("<MediaActivity>","#mSelectedMatch != mSearchResult.get((int) id)");
                activity.listAdapter.setSelectedPosition(position);
                activity.listAdapter.notifyDataSetChanged();
                activity.selectedEntry = (HighlightedTitle) activity.results.get((int) id);
            }
            if (activity.selectedEntry == null) {
            	TLog.warn("<MediaActivity>","onItemClick()/mSelectedMatch == null");
            } else {
            	TLog.debug("<MediaActivity>","#path=" + activity.selectedEntry.getArtist() + "#name=" + activity.selectedEntry.getTitle());

                // In pick mode the file URI goes back both as the intent data and as the ringtone
                // picked-URI extra. The result code is -1, which is RESULT_OK, and the activity
                // then closes.
                if (activity.pickMode) {
                    Intent localIntent = new Intent();
                    localIntent.setData(Uri.fromFile(new File(activity.selectedEntry.getArtist(), activity.selectedEntry.getTitle())));
                    localIntent.putExtra("android.intent.extra.ringtone.PICKED_URI", Uri.fromFile(new File(activity.selectedEntry
                            .getArtist(), activity.selectedEntry.getTitle())));
                    activity.setResult(-1, localIntent);
                    activity.finish();
                } else {
                    File file = new File(activity.selectedEntry.getArtist(), activity.selectedEntry.getTitle());
                    // Only an existing regular file is played. Index work is stopped and the play
                    // message is posted after 200 ms, as the file dialog's play options do.
                    if (file.isFile()) {
                        CacheIndex.interrupt();
                        activity.selectedFile = file;
                        activity.sendEmptyDelayed(303, 200L);
                        VMRuntime.getRuntime().gcSoftReferences();
                        System.gc();
                    } else {
                        String s;
                        // The toast tells unmounted external storage apart from a file that is
                        // simply missing.
                        if (!DeviceCompat.isExternalMounted()) {
                            s = activity.getString(R.string.tp_err_sdcard_unavailable);
                        } else {
                            s = activity.getString(R.string.tp_status_file_not_exits, new Object[] { file.getName() });
                        }
                        Toast.makeText(activity.getApplicationContext(), s, Toast.LENGTH_SHORT).show();
                        TLog.warn("<MediaActivity>",s);
                    }
                }
            }
        }

    }

    @Override
    public final boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
    	TLog.verbose("<MediaActivity>","onItemLongClick()..." + "pos = " + position + ", id = " + id);
        if ((activity.results != null) && (id < activity.results.size()) && (id >= 0L)
                && (activity.results.get((int) id) != null)) {

            // Unlike onItemClick, a long click updates lastSelectedIndex and the adapter highlight
            // only when the entry changes.
            if (activity.selectedEntry != activity.results.get((int) id)) {
            	TLog.debug("<MediaActivity>","#mSelectedMatch != mSearchResult.get((int) id)");

                if ((position >= 0) && (position < activity.listView.getCount())) {
                    activity.lastSelectedIndex = position;
                }
                activity.listAdapter.setSelectedPosition(position);
                activity.listAdapter.notifyDataSetChanged();

                activity.selectedEntry = (HighlightedTitle) activity.results.get((int) id);
            }
            if (activity.selectedEntry == null) {
            	TLog.warn("<MediaActivity>", "onItemLongClick()/mSelectedMatch == null");
                return false;
            } else {
            	TLog.debug("<MediaActivity>","#path=" + activity.selectedEntry.getArtist() + "#name=" + activity.selectedEntry.getTitle());

                // Returning true consumes the long press, so no click event follows it.
                activity.showDialog(1);
                return true;
            }
        }
        return false;
    }

    @Override
    public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    	TLog.verbose("<MediaActivity>","onItemSelected()..." + "pos = " + position + ", id = " + id);

        // Selection moves only the highlight and index, not selectedEntry. A later click therefore
        // still compares against the last clicked entry.
        if ((position >= 0) && (position < activity.listView.getCount())) {
            activity.lastSelectedIndex = position;
        }
        activity.listAdapter.setSelectedPosition(position);
        activity.listAdapter.notifyDataSetChanged();
    }

    @Override
    public final void onNothingSelected(AdapterView<?> parent) {
    	TLog.debug("<MediaActivity>", "onNothingSelected()...");
        // Position -1 matches no row, which clears the highlight.
        activity.listAdapter.setSelectedPosition(-1);
        activity.listAdapter.notifyDataSetChanged();
    }
}
