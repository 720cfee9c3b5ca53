/*
 * Orders extension strings alphabetically with case ignored, for the registry's sorted extension
 * list; non-String arguments throw ClassCastException.
 */
package com.norbelia.android.player.media;

import java.util.Comparator;

final class CaseInsensitiveComparator implements Comparator {
	final MimeTypeRegistry owner;
	
	/**构造函数*/
	CaseInsensitiveComparator(MimeTypeRegistry o) {
		owner = o;
	}
	
	@Override
	public final int compare(Object o1, Object o2) {
        /* sort extensions, ignoring case */
        return ((String) o1).compareToIgnoreCase((String) o2);
	}
}
