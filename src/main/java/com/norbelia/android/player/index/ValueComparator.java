/*
 * Orders HighlightedTitle entries by ascending size, returning 1, -1 or 0 from direct comparisons,
 * so equal sizes compare equal.
 */
package com.norbelia.android.player.index;

import java.util.Comparator;

// 크기를 리용하여 순서를 매기는 comparator
final class ValueComparator implements Comparator {
	@Override
	public final int compare(Object o1, Object o2) {
		HighlightedTitle entry1 = (HighlightedTitle) o1;
		HighlightedTitle entry2 = (HighlightedTitle) o2;

		return entry1.getSize() > entry2.getSize() ? 1 : (entry1.getSize() < entry2.getSize() ? -1 : 0);
	}
}
