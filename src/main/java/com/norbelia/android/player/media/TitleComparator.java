/*
 * Orders VideoInfo objects by file URL, ignoring case. A null URL sorts before any non-null one,
 * and two nulls are equal. As a raw Comparator it casts both arguments, so any other type throws
 * ClassCastException.
 */
package com.norbelia.android.player.media;

import com.norbelia.android.player.index.VideoInfo;

import java.util.Comparator;

final class TitleComparator implements Comparator
{
    @Override
    public final int compare(Object o1, Object o2)
    {
        VideoInfo video1 = (VideoInfo)o1;
        VideoInfo video2 = (VideoInfo)o2;
        
        String url1 = video1.fileUrl;
        String url2 = video2.fileUrl;
        
        if (url1 != null)
        {
            if (url2 == null)
            {
                return 1;
            }
            return url1.compareToIgnoreCase(url2);
        }
        if (url2 != null)
        {
            return -1;
        }
        
        return 0;
    }
}
