/*
 * Adapts a list of HighlightedTitle entries to rows of an Android list view. getView picks the
 * selected or default layout for the current display mode, reuses a recycled row only when its
 * MatchViewHolder was built for that layout, and lets the holder fill it. Bitmaps shared by every
 * row live here: a lazily built blank face, plus the HD face and tag that MatchViewHolder creates
 * once and stores back here.
 */
package com.norbelia.android.player.app.media;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.norbelia.android.player.app.R;
import com.norbelia.android.player.cache.AppConfig;
import com.norbelia.android.player.index.HighlightedTitle;
import com.norbelia.android.player.media.FileInfo;
import com.norbelia.android.player.media.TLog;

import java.util.List;

public final class MatchAdapter extends BaseAdapter {
    private final List        mItems;
    private final LayoutInflater inflater;

    /**
     * -1 means no row gets the selected layout; set by setSelectedPosition and compared against
     * each position in getView.
     */
    private int               selectedPosition; // which item is selected?
    /**
     * Indexed by displayMode, so each array's two entries allow modes 0 and 1 only; any other mode
     * makes getView throw ArrayIndexOutOfBoundsException.
     */
    private static final int defaultLayouts[] = {
        R.layout.tp_listitem_icon_default, R.layout.tp_listitem_digest_default
    };
    private static final int selectedLayouts[] = {
        R.layout.tp_listitem_icon_selected, R.layout.tp_listitem_digest_selected
    };
    static final int         frameIcons[]     = {
        R.drawable.tp_frame_audio, R.drawable.tp_frame_audio, R.drawable.tp_frame_audio
    };

    private int               displayMode;

    private Bitmap            alphaFace;
    /**
     * Shared HD face and tag bitmaps, package-visible so MatchViewHolder can build and cache them
     * here once for all rows.
     */
    Bitmap            hdFace;
    Bitmap            hdTag;

    public MatchAdapter(final LayoutInflater inflater, final List list) {
        super();

        this.selectedPosition = -1;
        this.displayMode = 0;

        this.alphaFace = null;
        this.hdFace = null;
        this.hdTag = null;

        this.inflater = inflater;
        this.mItems = list;

        this.alphaFace = null;
    }

    // index into frameIcons: 2 for video, 1 for audio, 0 otherwise
    static int getFrameIndex(final HighlightedTitle item) {
        final String mimeType = FileInfo.getMimeType(item.getTitle());
        if (mimeType.startsWith("video/")) {
            return 2;
        }
        if (mimeType.startsWith("audio/")) {
            return 1;
        }
        return 0;
    }

    /**
     * Returns the cached blank face, creating it on the first call at AppConfig's thumbnail size,
     * or at 200 by 160 when either dimension is not positive; the same bitmap is then shared by
     * every row.
     */
    final Bitmap createAlphaFace() {
        if (this.alphaFace != null) {
            return this.alphaFace;
        }

        if (AppConfig.thumbWidth > 0 && AppConfig.thumbHeight > 0) {
            this.alphaFace = Bitmap.createBitmap(AppConfig.thumbWidth, AppConfig.thumbHeight, Bitmap.Config.ALPHA_8);

        } else {
            this.alphaFace = Bitmap.createBitmap(200, 160,
                    Bitmap.Config.ALPHA_8);
        }

        if (this.alphaFace == null) {
            TLog.warn("<MatchAdapter>", "createAlphaFace()/Failed");
        }

        return this.alphaFace;
    }

    public final void setDisplayMode(final int n) {
        this.displayMode = n;
    }

    @Override
    public final boolean areAllItemsEnabled() {
        return true;
    }

    public final void setSelectedPosition(final int pos) {
        this.selectedPosition = pos;
    }

    @Override
    public final int getCount() {
        return this.mItems.size();
    }

    @Override
    public final Object getItem(final int position) {
        if (position < this.mItems.size()) {
            return this.mItems.get(position);
        } else {
            return null;
        }
    }

    @Override
    public final long getItemId(final int position) {
        return (long) position;
    }

    @Override
    public final View getView(final int position, final View convertView, final ViewGroup parent) {
        final HighlightedTitle item;
        View rowView = null;
        MatchViewHolder temp;

        // An empty list or an out-of-range position returns convertView unchanged, which may be
        // null, rather than throwing.
        if (this.mItems.size() <= 0 || position >= this.mItems.size() || position < 0) {
            TLog.warn("<MatchAdapter>", "getView() /mItems.size() = " + this.mItems.size() + ", position = " + position + ", so just return convertView");
            return convertView;
        }

        item = (HighlightedTitle) this.getItem(position);

        int layoutId;
        if (position == this.selectedPosition) {
            layoutId = selectedLayouts[this.displayMode];

        } else {
            layoutId = defaultLayouts[this.displayMode];
        }

        // A recycled row is reused only if its holder was built from this layout; otherwise a row
        // moving into or out of the selection would keep the wrong layout, so a new one is
        // inflated.
        if (convertView == null || ((MatchViewHolder) convertView.getTag()).layoutId != layoutId) {
            rowView = this.inflater.inflate(layoutId, parent, false);

            temp = new MatchViewHolder(this, rowView, layoutId);
            rowView.setTag(temp);

        } else {
            // reuse/overwrite
            rowView = convertView;
            temp = (MatchViewHolder) convertView.getTag();
        }

        temp.updateView(item);

        return rowView;
    }

    @Override
    public final boolean isEnabled(final int n) {
        return true;
    }
}
