package com.norbelia.android.player.index;

import java.util.Comparator;

final class IndexComparator implements Comparator {
	@Override
	public final int compare(Object obj1, Object obj2) {
		HighlightedTitle info1 = (HighlightedTitle) obj1;
		HighlightedTitle info2 = (HighlightedTitle) obj2;

		// Ascending by getDuration; explicit comparison avoids overflow that subtraction could
		// cause.
		return info1.getDuration() > info2.getDuration() ? 1 : (info1.getDuration() < info2.getDuration() ? -1 : 0);

	}
}
