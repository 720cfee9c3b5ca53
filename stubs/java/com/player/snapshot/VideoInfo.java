// Stand-in for the outside library class com.player.snapshot.VideoInfo (not available here): the
// player-capability view of a snapshot's codecs. Engine 1 is the platform player, engine 2 the
// FFmpeg player, which takes every codec.
package com.player.snapshot;

import com.norbelia.android.player.index.SnapshotInfo;

public final class VideoInfo
{
    private static final String[] PLATFORM_VIDEO = { "h264", "avc", "mpeg4", "h263" };
    private static final String[] PLATFORM_AUDIO = { "aac", "amr", "mp3" };

    /** 1 when the platform player takes these codecs, 2 when only FFmpeg does, 0 when unknown. */
    public int playerType = 0;
    /** "video, audio" codec names, or null when the snapshot is unknown. */
    public String codecs = null;

    public VideoInfo(SnapshotInfo snapshot)
    {
        String codec = snapshot.codec;
        if (codec != null && codec.length() > 0)
        {
            String audio = snapshot.audioName;
            audio = audio == null ? "" : audio;
            codecs = audio.length() > 0 ? codec + ", " + audio : codec;
            playerType = (matches(codec, PLATFORM_VIDEO)
                    && (audio.length() == 0 || matches(audio, PLATFORM_AUDIO))) ? 1 : 2;
        }
    }

    public boolean supportPlayerType(int type)
    {
        if (playerType == 0)
        {
            return false;
        }
        return type == 2 || type == playerType;
    }

    private static boolean matches(String codec, String[] names)
    {
        String lower = codec.toLowerCase();
        for (int i = 0; i < names.length; i++)
        {
            if (lower.indexOf(names[i]) >= 0)
            {
                return true;
            }
        }
        return false;
    }
}
