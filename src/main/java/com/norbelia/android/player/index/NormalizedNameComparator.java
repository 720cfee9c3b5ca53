/*
 * Orders HighlightedTitle entries by the string FileInfo.getFileExtension returns for each title,
 * ignoring case, so titles with equal extensions compare equal whatever the rest of their names.
 */
package com.norbelia.android.player.index;

import com.norbelia.android.player.media.FileInfo;

import java.util.Comparator;

// 긬코드확장자를 리용하여 순서를 매기는 comparator
final class NormalizedNameComparator implements Comparator {
	@Override
	public final int compare(Object o1, Object o2) {
		HighlightedTitle entry1 = (HighlightedTitle) o1;
		HighlightedTitle entry2 = (HighlightedTitle) o2;
		String extension1 = FileInfo.getFileExtension(entry1.getTitle());
		String extension2 = FileInfo.getFileExtension(entry2.getTitle());

		return extension1.compareToIgnoreCase(extension2);
	}
}
