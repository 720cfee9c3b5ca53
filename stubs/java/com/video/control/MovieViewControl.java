// Stand-in for the outside library class com.video.control.MovieViewControl (not available
// here): plays a Uri with a MediaPlayer on the SurfaceView found in the root view, from when it is
// prepared, and reports the end of playback (or a failure to play) through onCompletion().
package com.video.control;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;

public class MovieViewControl implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener,
        SurfaceHolder.Callback
{
    protected final MediaPlayer player = new MediaPlayer();

    public MovieViewControl(View root, Context context, Uri uri)
    {
        player.setOnCompletionListener(this);
        player.setOnPreparedListener(this);
        SurfaceView surface = findSurface(root);
        if (surface != null)
        {
            surface.getHolder().addCallback(this);
        }
        try
        {
            player.setDataSource(context, uri);
            player.prepareAsync();
        }
        catch (IOException e)
        {
            // Reported once the constructor has returned, as a player reports its errors.
            new Handler().post(this::onCompletion);
        }
    }

    private static SurfaceView findSurface(View view)
    {
        if (view instanceof SurfaceView)
        {
            return (SurfaceView) view;
        }
        if (view instanceof ViewGroup)
        {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
            {
                SurfaceView found = findSurface(group.getChildAt(i));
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

    @Override
    public final void onPrepared(MediaPlayer mp)
    {
        mp.start();
    }

    @Override
    public final void surfaceCreated(SurfaceHolder holder)
    {
        player.setDisplay(holder);
    }

    @Override
    public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder holder)
    {
        player.setDisplay(null);
    }
}
