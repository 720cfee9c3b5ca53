/*
 * Per-row cache of the two TextViews that LocalTypeAdapterBase.getView fills, kept in the row
 * view's tag.
 */
package com.norbelia.android.player.app.misc;

import android.widget.TextView;

final class ViewHolder {
	TextView titleView;
	TextView typeView;
}
