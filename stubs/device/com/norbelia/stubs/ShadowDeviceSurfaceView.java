// Stand-in for the device's surface compositor as a SurfaceView sees it: once the view is attached
// to a window its surface is created (callbacks get surfaceCreated, then surfaceChanged with the
// view's size), the holder reports that frame, and the surface is destroyed when the view is
// detached. A frame drawn through lockCanvas/unlockCanvasAndPost is shown where the view is; the
// player's video is never drawn on it (nothing is decoded).
package com.norbelia.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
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
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

@Implements(SurfaceView.class)
public class ShadowDeviceSurfaceView extends ShadowSurfaceView
{
	@RealObject
	private SurfaceView surfaceView;

	private final DeviceSurfaceHolder holder = new DeviceSurfaceHolder();
	private boolean created = false;
	/** The surface's pixels, shown where the view is once a frame has been posted. */
	private Bitmap frame;
	private boolean posted = false;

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

	@Implementation
	protected void dispatchDraw(Canvas canvas)
	{
		reflector(SurfaceViewReflector.class, surfaceView).dispatchDraw(canvas);
		if (posted)
		{
			canvas.drawBitmap(frame, 0, 0, null);
		}
	}

	@ForType(SurfaceView.class)
	interface SurfaceViewReflector
	{
		@Direct
		void dispatchDraw(Canvas canvas);
	}

	/** A holder whose surface frame is the view's size once the view is laid out. */
	private class DeviceSurfaceHolder extends FakeSurfaceHolder
	{
		@Override
		public Rect getSurfaceFrame()
		{
			return new Rect(0, 0, surfaceView.getWidth(), surfaceView.getHeight());
		}

		@Override
		public Canvas lockCanvas()
		{
			int width = surfaceView.getWidth();
			int height = surfaceView.getHeight();
			if (!created || width <= 0 || height <= 0)
			{
				return null;
			}
			if (frame == null || frame.getWidth() != width || frame.getHeight() != height)
			{
				frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				posted = false;
			}
			return new Canvas(frame);
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas)
		{
			posted = true;
		}
	}
}
