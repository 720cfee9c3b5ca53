package com.norbelia.android.player.index;

import java.util.Comparator;

// 크기를 리용하여 순서를 매기는 comparator
final class ValueComparator implements Comparator {
	@Override
	public final int compare(Object obj1, Object obj2) {
		HighlightedTitle info1 = (HighlightedTitle) obj1;
		HighlightedTitle info2 = (HighlightedTitle) obj2;

		// Ascending by getSize; comparing instead of subtracting avoids overflow on large sizes.
		return info1.getSize() > info2.getSize() ? 1 : (info1.getSize() < info2.getSize() ? -1 : 0);
	}
}
