// Stand-in for the device's surface compositor as a SurfaceView sees it: once the view is attached
// to a window its surface is created (callbacks get surfaceCreated, then surfaceChanged with the
// view's size), the holder reports that frame, and the surface is destroyed when the view is
// detached. Nothing is drawn on it.
package com.norbelia.stubs;

import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class ShadowDeviceSurfaceView extends ShadowSurfaceView
{
	@RealObject
	private SurfaceView surfaceView;

	private final DeviceSurfaceHolder holder = new DeviceSurfaceHolder();
	private boolean created = false;

	@Implementation
	protected SurfaceHolder getHolder()
	{
		return holder;
	}

	@Override
	public FakeSurfaceHolder getFakeSurfaceHolder()
	{
		return holder;
	}

	@Implementation
	protected void onAttachedToWindow()
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			public void run()
			{
				if (!created && surfaceView.isAttachedToWindow())
				{
					created = true;
					Rect frame = holder.getSurfaceFrame();
					for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks()))
					{
						callback.surfaceCreated(holder);
						callback.surfaceChanged(holder, PixelFormat.RGB_565, frame.width(), frame.height());
					}
				}
			}
		});
	}

	@Implementation
	protected void onDetachedFromWindow()
	{
		if (created)
		{
			created = false;
			for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks()))
			{
				callback.surfaceDestroyed(holder);
			}
		}
	}

	/** A holder whose surface frame is the view's size once the view is laid out. */
	private class DeviceSurfaceHolder extends FakeSurfaceHolder
	{
		@Override
		public Rect getSurfaceFrame()
		{
			return new Rect(0, 0, surfaceView.getWidth(), surfaceView.getHeight());
		}
	}
}
