// Stand-in for the outside library class com.video.control.MovieViewControl (not available
// here): plays a Uri in the android.widget.VideoView found in the root view, with a
// MediaController, and reports the end of playback through onCompletion().
package com.video.control;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.VideoView;

public class MovieViewControl implements MediaPlayer.OnCompletionListener
{
    protected final VideoView videoView;

    public MovieViewControl(View root, Context context, Uri uri)
    {
        videoView = findVideoView(root);
        if (videoView != null)
        {
            videoView.setOnCompletionListener(this);
            videoView.setMediaController(new MediaController(context));
            videoView.setVideoURI(uri);
            videoView.start();
        }
    }

    private static VideoView findVideoView(View view)
    {
        if (view instanceof VideoView)
        {
            return (VideoView) view;
        }
        if (view instanceof ViewGroup)
        {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
            {
                VideoView found = findVideoView(group.getChildAt(i));
                if (found != null)
                {
                    return found;
                }
            }
        }
        return null;
    }

    public void onCompletion()
    {
    }

    @Override
    public final void onCompletion(MediaPlayer mp)
    {
        onCompletion();
    }
}
