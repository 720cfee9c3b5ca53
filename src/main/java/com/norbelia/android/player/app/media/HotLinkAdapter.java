/*
 * Supplies list rows for the hot links. Their count, titles and thumbnails come from the static
 * HotLinks data that the constructor loads. The row at the selected position uses a separate
 * layout. getView reuses a recycled row only when that row's holder was built for the same layout,
 * and inflates a new one otherwise.
 */
package com.norbelia.android.player.app.media;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.norbelia.android.player.app.R;
import com.norbelia.android.player.index.HotLinks;
import com.norbelia.android.player.media.BitmapUtil;

final class HotLinkAdapter extends BaseAdapter {

    final MediaActivity activity;

    private Context context;
    private LayoutInflater inflater;
    private final int normalLayoutRes;
    private final int selectedLayoutRes;
    private int selectedPosition;

    public HotLinkAdapter(MediaActivity activity, Context context, LayoutInflater inflater) {
        this.activity = activity;
        normalLayoutRes = R.layout.tp_listitem_hotlink_default;
        selectedLayoutRes = R.layout.tp_listitem_hotlink_selected;
        // The value -1 matches no list position, so no row starts highlighted.
        selectedPosition = -1;
        this.context = context;
        this.inflater = inflater;
        // Loads the link data before the list first asks getCount.
        HotLinks.load(context);
    }

    public final void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    @Override
    public final int getCount() {
        return HotLinks.count();
    }

    @Override
    public final Object getItem(int position) {
        // No item objects or ids are exposed; callers work with positions directly against
        // HotLinks.
        return null;
    }

    @Override
    public final long getItemId(int position) {
        return 0L;
    }

    @Override
    public final View getView(int position, View view, ViewGroup viewGroup) {
        int layoutId;
        if (position == selectedPosition) {
            layoutId = selectedLayoutRes;
        } else {
            layoutId = normalLayoutRes;
        }
        HotLinkViewHolder viewHolder;
        // A recycled row inflated from the other layout cannot be reused. For example, the
        // previously selected row is re-inflated with the normal layout once the selection moves.
        if ((view == null) || (((HotLinkViewHolder) view.getTag()).layoutId != layoutId)) {
            view = inflater.inflate(layoutId, viewGroup, false);
            viewHolder = new HotLinkViewHolder(this, view, layoutId);
            view.setTag(viewHolder);
        } else {
            viewHolder = (HotLinkViewHolder) view.getTag();
        }
        // A holder field is null when its layout lacks that view, so each field is checked before
        // it is filled.
        if (HotLinks.isValidIndex(position)) {
            if (viewHolder.thumbnail != null) {
                viewHolder.thumbnail.setImageBitmap(BitmapUtil.loadBitmap(viewHolder.adapter.context, HotLinks.getThumb(position)));
            }
            if (viewHolder.title != null) {
                viewHolder.title.setText(HotLinks.getTitle(position));
            }
        }
        return view;
    }
}
