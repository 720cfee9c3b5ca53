package com.norbelia.android.player.index;

import java.util.Comparator;

final class ArtistThenNameComparator implements Comparator {
	@Override
	public final int compare(Object obj1, Object obj2) {
		HighlightedTitle info1 = (HighlightedTitle) obj1;
		HighlightedTitle info2 = (HighlightedTitle) obj2;

		// Artist decides first; the title breaks ties only for equal artists, both ignoring case.
		int result = info1.getArtist().compareToIgnoreCase(info2.getArtist());
		if (result == 0) {
			return info1.getTitle().compareToIgnoreCase(info2.getTitle());
		} else
			return result;
	}
}
