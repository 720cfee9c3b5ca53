package com.norbelia.android.player.media;

import com.norbelia.android.player.index.VideoInfo;

import java.util.Comparator;

/**
 * Orders by fileUrl, ignoring case, not by title. Both elements must be VideoInfo, and two null
 * URLs compare equal.
 */
final class TitleComparator implements Comparator
{
    @Override
    public final int compare(Object object, Object object1)
    {
        VideoInfo videoFrag1 = (VideoInfo)object;
        VideoInfo videoFrag2 = (VideoInfo)object1;
        
        String str1 = videoFrag1.fileUrl;
        String str2 = videoFrag2.fileUrl;
        
        if (str1 != null)
        {
            if (str2 == null)
            {
                return 1;
            }
            return str1.compareToIgnoreCase(str2);
        }
        if (str2 != null)
        {
            return -1;
        }
        
        return 0;
    }
}
