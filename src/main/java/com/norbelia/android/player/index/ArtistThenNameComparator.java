/*
 * Orders HighlightedTitle entries case-insensitively by artist, then by title when the artists
 * match; any other type throws ClassCastException.
 */
package com.norbelia.android.player.index;

import java.util.Comparator;

final class ArtistThenNameComparator implements Comparator {
	@Override
	public final int compare(Object o1, Object o2) {
		HighlightedTitle entry1 = (HighlightedTitle) o1;
		HighlightedTitle entry2 = (HighlightedTitle) o2;

		int result = entry1.getArtist().compareToIgnoreCase(entry2.getArtist());
		if (result == 0) {
			return entry1.getTitle().compareToIgnoreCase(entry2.getTitle());
		} else
			return result;
	}
}
