package com.norbelia.android.player.index;

import com.norbelia.android.player.media.FileInfo;

import java.util.Comparator;

// 긬코드확장자를 리용하여 순서를 매기는 comparator
final class NormalizedNameComparator implements Comparator {
	@Override
	public final int compare(Object obj1, Object obj2) {
		HighlightedTitle info1 = (HighlightedTitle) obj1;
		HighlightedTitle info2 = (HighlightedTitle) obj2;
		// Only extensions are compared, so titles sharing an extension compare equal whatever
		// their names.
		String file1 = FileInfo.getFileExtension(info1.getTitle());
		String file2 = FileInfo.getFileExtension(info2.getTitle());

		return file1.compareToIgnoreCase(file2);
	}
}
