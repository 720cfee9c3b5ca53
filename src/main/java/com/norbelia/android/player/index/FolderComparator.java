/*
 * Orders File objects by absolute path, ignoring letter case, so FolderSet.buildSortedList can
 * sort folders alphabetically.
 */
package com.norbelia.android.player.index;

import java.io.File;
import java.util.Comparator;

final class FolderComparator implements Comparator
{
    final FolderSet folderSet;
    
    FolderComparator(FolderSet folderset) {
        folderSet = folderset;
    }

    @Override
    public final int compare(Object o1, Object o2) 
    {
        // Both arguments must be File instances; anything else throws ClassCastException.
        File path1 = (File) o1;
        File path2 = (File) o2;
        
        String name1 = path1.getAbsolutePath();
        String name2 = path2.getAbsolutePath();
        return name1.compareToIgnoreCase(name2);        
    }
}
