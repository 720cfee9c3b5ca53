/*
 * Wraps one entry position in CacheIndex for list display, reading every value from CacheIndex on
 * each call rather than caching it. A boolean flag per title character records which characters a
 * search matched. highlightRange sets those flags and getHighlightedTitle turns them into styled
 * text. The thumbnail falls back to a shared loading image until a snapshot exists.
 */
package com.norbelia.android.player.index;

import android.graphics.Bitmap;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

import com.norbelia.android.player.media.FileInfo;
import com.norbelia.android.player.service.cache.SnapshotUtil;

public final class HighlightedTitle {
    public HighlightedTitle(int index) {
        this.index = index;
        // The flag array is sized once from the cached name, and getHighlightedTitle walks this
        // array, so its length sets how many title characters are rendered.
        highlighted = new boolean[CacheIndex.getName(index).length()];
    }

    public final int getIndex() {
        return index;
    }

    /**
     * Start is inclusive and end exclusive, so highlightRange(2, 5) marks characters 2, 3 and 4;
     * start >= end marks nothing, and an index past the title length throws
     * ArrayIndexOutOfBoundsException.
     */
    public final void highlightRange(int start, int end) {
        for (int i = start; i < end; i++) {
            highlighted[i] = true;
        }
    }

    public final String getTitle() {
        return CacheIndex.getName(index);
    }

    public final String getArtist() {
        return CacheIndex.getPath(index);
    }

    public final long getDuration() {
        return CacheIndex.getDuration(index);
    }

    public final long getSize() {
        return CacheIndex.getModified(index);
    }

    public final Bitmap getThumbnail() {
        final SnapshotInfo snapshot = CacheIndex.getSnapshot(index);
        // A null snapshot means none has been taken for this entry yet.
        if (null != snapshot) {
            return snapshot.thumbnail;
        }
        return SnapshotUtil.getLoadingThumbnail();
    }

    public final Spanned getHighlightedTitle() {

        final String title = CacheIndex.getName(index);

        final StringBuffer stringbuffer = new StringBuffer();
        for (int i = 0; i < highlighted.length; i++) {
            // Each character is HTML-encoded on its own so that characters such as & or < in a
            // title do not break the markup parsed by Html.fromHtml.
            final String character = TextUtils.htmlEncode(String.valueOf(title.charAt(i)));
            if (highlighted[i]) {
                // Each highlighted character gets its own font tag, so a run of three matches
                // produces three tags rather than one.
                stringbuffer.append("<font color='#ffff00'>" + character + "</font>");
            } else {
                stringbuffer.append(character);
            }
        }
        return Html.fromHtml(stringbuffer.toString());
    }

    public final CharSequence getSizeText() {
        return FileInfo.formatTime(CacheIndex.getModified(index));
    }

    public final CharSequence getDurationText() {
        return (new StringBuilder(String.valueOf(FileInfo.formatSize(CacheIndex.getDuration(index))))).append(" ")
                .toString();
    }

    public final CharSequence getResolutionText() {
        return FileInfo.formatResolution(CacheIndex.getTime(index), CacheIndex.getBitrate(index));
    }

    public final String getBitrateText() {
        return FileInfo.formatBitrate(CacheIndex.getSize(index));
    }

    public final String getPath() {
        return CacheIndex.getLabel(index);
    }

    public final boolean isHighResolution() {
        // Takes the smaller of the two values passed to formatResolution, so 1280 and 720 gives
        // 720 and returns true, while 640 and 360 gives 360 and returns false.
        return Math.min(CacheIndex.getTime(index), CacheIndex.getBitrate(index)) >= 480;
    }

    private final int index;
    private boolean highlighted[];
}
