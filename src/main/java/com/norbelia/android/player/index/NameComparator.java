/*
 * Orders HighlightedTitle entries alphabetically by title, ignoring case, so titles differing only
 * in letter case compare equal.
 */
package com.norbelia.android.player.index;

import java.util.Comparator;

// 긬코드 뭉을 리용하여 순서를 매기는 comparator
final class NameComparator implements Comparator {
	@Override
	public final int compare(Object o1, Object o2) {
		HighlightedTitle entry1 = (HighlightedTitle) o1;
		HighlightedTitle entry2 = (HighlightedTitle) o2;

		return entry1.getTitle().compareToIgnoreCase(entry2.getTitle());
	}
}
