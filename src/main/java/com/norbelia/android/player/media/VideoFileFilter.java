/*
 * Accepts only regular files that IndexLoader also judges playable, so directories and other
 * non-files are rejected before that check.
 */
package com.norbelia.android.player.media;

import com.norbelia.android.player.index.IndexLoader;

import java.io.File;
import java.io.FileFilter;

final class VideoFileFilter implements FileFilter
{
    @Override
    public final boolean accept(File f)
    {
        return f.isFile() && IndexLoader.isPlayableMedia(f);
    }
}
