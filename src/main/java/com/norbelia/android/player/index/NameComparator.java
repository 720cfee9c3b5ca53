package com.norbelia.android.player.index;

import java.util.Comparator;

// 긬코드 뭉을 리용하여 순서를 매기는 comparator
final class NameComparator implements Comparator {
	@Override
	public final int compare(Object obj1, Object obj2) {
		HighlightedTitle info1 = (HighlightedTitle) obj1;
		HighlightedTitle info2 = (HighlightedTitle) obj2;

		// Ascending by title, ignoring case, so titles differing only in case compare equal.
		return info1.getTitle().compareToIgnoreCase(info2.getTitle());
	}
}
