/*
 * Keeps the thumbnail and title views of one inflated hot-link row together with the layout id it
 * came from, so the adapter can tell whether a recycled row matches.
 */
package com.norbelia.android.player.app.media;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.norbelia.android.player.app.R;

public final class HotLinkViewHolder {

    final HotLinkAdapter adapter;
    public int layoutId;
    public ImageView thumbnail;
    public TextView title;

    public HotLinkViewHolder(HotLinkAdapter adapter, View view, int layoutId) {
        this.adapter = adapter;
        this.layoutId = layoutId;
        thumbnail = ((ImageView) view.findViewById(R.id.hot_link_thumb));
        title = ((TextView) view.findViewById(R.id.hot_link_title));
    }
}
