package com.valrerex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.photo.image.MotionVector;

/**
 * This class implements a traditional slideshow, displaying sequences of
 * {@link Bitmap}s
 */
public final class SlideshowView extends SurfaceView implements SurfaceHolder.Callback {

	private Bitmap nextBitmap;
	private Bitmap currentBitmap;
	private Rect currentSrc;
	private Rect nextSrc;
	private RectF currentDst;
	private RectF nextDst;
	private BitmapSource source;
	
	private final Handler handler = new Handler();
	private final Runnable redrawTask = new RedrawTask(this);	
	private boolean running = true;
	private int requestCount;

	public SlideshowView(Context context) {
		super(context);
		getHolder().addCallback(this);
	}
	
	private static Rect centerCropRect(int bitmapWidth, int bitmapHeight, int newWidth, int newHeight) {
		Rect result = new Rect();
		float imageDisplayRatio = (float) newHeight / newWidth;
		float calculatedHeight = bitmapWidth * imageDisplayRatio;
		if (bitmapHeight < calculatedHeight) {
			// crop width
			float cropWidth = bitmapHeight / imageDisplayRatio;
			result.set((int) ((bitmapWidth / 2) - (cropWidth / 2)), 0, (int) ((cropWidth / 2) + (bitmapWidth / 2)), bitmapHeight);
		} else {
			// crop height
			result.set(0, (int) ((bitmapHeight / 2) - (calculatedHeight / 2)), bitmapWidth, (int) ((calculatedHeight / 2) + (bitmapHeight / 2)));
		}
		return result;
	}

	private static final Paint paint = new Paint();
	private long lastTime;
	private long elapsed;
	
	static {
		paint.setFilterBitmap(true);
		paint.setDither(true);
	}
	
	private static final MotionVector currentMotion = new MotionVector();
	private static final MotionVector nextMotion = new MotionVector();
	
	/**
	 * move the RectF on the x,y axis following the MotionVector
	 * 
	 * @param rect
	 * @param vector
	 * @param millis
	 */
	private static void moveRect(RectF rect, MotionVector vector, long millis) {
		// pixels per second
		float pixDelta = rect.width() / 15; /* seconds per side */
		float tdx = (millis / 1000f) * pixDelta;
		float tdy = (rect.height() / rect.width()) * tdx;
		// apply motion vector as a percentage of our delta - ie "aim" top left corner at 0,0 or bottom right at width,height
		float dx = tdx * vector.x;
		float dy = tdy * vector.y;
		rect.top -= dy;
		rect.left -= dx;
		rect.bottom += tdy * (1 - vector.y);
		rect.right += tdx * (1 - vector.x);
	}
	
	/**
	 * Loads a new {@link Bitmap} to display
	 * @return a {@link Bitmap} or null
	 */
	private Bitmap fetchBitmap() {
		Bitmap b = null;
		if (source != null) {
			requestCount++;
			b = source.loadBitmap(getContext());
		}
		return b;
	}

	/**
	 * Renders the content of the slideshow to a frame
	 * 
	 * This method is posted repeatedly through the view's handler
	 */
	public final void drawFrame() {
		final long delay = 50;
		final SurfaceHolder holder = getHolder();
		final Rect frame = holder.getSurfaceFrame();
		final Paint p = paint;
		final int pause = 2000;
		final int transition = 2000;
		Canvas canvas = null;
		try {
			if ((canvas = holder.lockCanvas()) != null) {
				long now = SystemClock.uptimeMillis();
				long delta;
				if ((delta = now - lastTime) > delay) {
					delta = delay;
				}
				elapsed += delta;
				lastTime = now;
				int frameWidth = frame.width();
				int frameHeight = frame.height();
				// init current bitmap
				if (currentBitmap == null) {
					currentBitmap = fetchBitmap();
					if (currentBitmap != null) {
						currentSrc = centerCropRect(currentBitmap.getWidth(), currentBitmap.getHeight(), frameWidth, frameHeight);
						currentDst = new RectF();
						currentDst.right = frameWidth;
						currentDst.bottom = frameHeight;
						currentMotion.set((float) Math.random(), (float) Math.random(), 0);
					}
				}
				// next bitmap is loaded while the current bitmap is displayed
				if (nextBitmap == null) {
					nextBitmap = fetchBitmap();
					if (nextBitmap == null) {
						// use current bitmap as fallback
						nextBitmap = currentBitmap;							
					}
					if (nextBitmap != null) {
						nextSrc = centerCropRect(nextBitmap.getWidth(), nextBitmap.getHeight(), frameWidth, frameHeight);
						nextDst = new RectF();
						nextDst.right = frameWidth;
						nextDst.bottom = frameHeight;
						nextMotion.set((float) Math.random(), (float) Math.random(), 0);
					}
				}
				if (currentBitmap != null) {
					if (elapsed > pause) {
						// multi-part transition
						float percent = (elapsed - pause) / (float) transition;
						p.setColorFilter(null);
						// draw full current image
						canvas.drawBitmap(currentBitmap, currentSrc, currentDst, p);
						if (percent < 1) {
							// alpha fade next
							int alpha = (int) (0xFF * percent);						
							int mask = Color.argb(alpha, 0, 0, 0);
							p.setColorFilter(new PorterDuffColorFilter(mask, PorterDuff.Mode.DST_IN));
						}
						// draw next image
						canvas.drawBitmap(nextBitmap, nextSrc, nextDst, p);
						// move next image rect
						moveRect(nextDst, nextMotion, delta);
						if (percent >= 1) {
							// swap bitmaps
							currentBitmap = nextBitmap;
							currentSrc = nextSrc;
							currentDst = nextDst;
							currentMotion.copyFrom(nextMotion);
							nextBitmap = null;
							nextSrc = null;
							nextDst = null;
							elapsed = 0;
						}
					} else {
						// paint current image
						p.setColorFilter(null);
						canvas.drawBitmap(currentBitmap, currentSrc, currentDst, p);
					}
					// move current image
					moveRect(currentDst, currentMotion, delta);
				}
			}
		} finally {
			if (canvas != null) {
				holder.unlockCanvasAndPost(canvas);				
			}
		}
		handler.removeCallbacks(redrawTask);
		if (running) {
			handler.postDelayed(redrawTask, 20);			
		}		
	}
	
	/**
	 * Configure the slideshow with a {@link BitmapSource}
	 * 
	 * @param source the {@link BitmapSource} to use
	 */
	public final void setSource(BitmapSource source) {
		this.source = source;
	}
	
	@Override
	public final void surfaceChanged(SurfaceHolder holder, int format,
			int width, int height) {
		handler.post(redrawTask);
		// recompute the source and destination rects for the new surface size
		if (currentBitmap != null) {
			currentSrc = centerCropRect(currentBitmap.getWidth(), currentBitmap.getHeight(), width, height);
			currentDst.right = width;
			currentDst.bottom = height;
		}
		if (nextBitmap != null) {
			nextSrc = centerCropRect(nextBitmap.getWidth(), nextBitmap.getHeight(), width, height);
			nextDst.right = width;
			nextDst.bottom = height;
		}
	}
	
	@Override
	public final void surfaceCreated(SurfaceHolder holder) {
		running = true;
		handler.post(redrawTask);
	}

	@Override
	public final void surfaceDestroyed(SurfaceHolder holder) {
		running = false;
		handler.removeCallbacks(redrawTask);
	}	
}
