/*
 * Orders HighlightedTitle entries by ascending duration, returning 1, -1 or 0 from direct
 * comparisons, so equal durations compare equal.
 */
package com.norbelia.android.player.index;

import java.util.Comparator;

final class IndexComparator implements Comparator {
	@Override
	public final int compare(Object o1, Object o2) {
		HighlightedTitle entry1 = (HighlightedTitle) o1;
		HighlightedTitle entry2 = (HighlightedTitle) o2;

		return entry1.getDuration() > entry2.getDuration() ? 1 : (entry1.getDuration() < entry2.getDuration() ? -1 : 0);

	}
}
