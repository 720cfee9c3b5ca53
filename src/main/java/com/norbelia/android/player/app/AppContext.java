package com.norbelia.android.player.app;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.DisplayMetrics;

import com.service.client.ServiceClient;
import com.norbelia.android.player.media.TLog;

import java.util.HashMap;
import java.util.TimeZone;

/** <p>Stores the per-context instance of application-wide services(data)
 *  and the display metrics.</p>
 * */
public final class AppContext {
	
	/** instances keyed by their owner context */
	private static final HashMap<Context, AppContext> instances 
	 = new HashMap<Context, AppContext>();

	/** API for android services(data)  */
	private ServiceClient service = null;
	
	/** The service sharing handler thread/looper.  */
	private final HandlerThread handlerThread
	  = new HandlerThread("AppHandlerThread");
	private final Handler handler;
	
	final Context context;
	
	private boolean ready = false;

	/** The service sharing looper handler.  */
	public final Handler getHandler() {
		while(null == handler); // spins until the handler is set
		return handler;
	}
	public final ServiceClient getService() {
		return service;
	}


	public final boolean isReady() {
		return ready;
	}


	public final void markNotReady() {
		ready = false;
	}


	/**
	 * Prepares the service and marks this context ready.
	 */
	public final void markReady() {
		// ready becomes true only after prepare() returns normally.
		service.prepare();
		ready = true;
	}

	/** Display & GUI defaults, always having reference to owner of context.  */
	public static float density = 0;
	public static int widthPixels = 0, heightPixels = 0;
	public static int densityDpi = 0;
	public static float scaledDensity = 0;
	public static float xdpi = 0;
	public static float ydpi = 0;
	public static StringBuffer metricsLog = null;

	public static final TimeZone timeZone = TimeZone.getDefault();
	
	
	/** 
	 * <p>Registers this instance for its owner and reads the display
	 * metrics once.</p>
	 * @param owner  use this context to initiate handers. 
	 * 
	 */
	public AppContext(final Context owner) {

		// The registry holds strong references to owner contexts. release() removes the
		// entry.
		AppContext.instances.put(owner, this);
		this.context = owner;

		// A density of 0 means the metrics are not read yet, so only the first instance reads
		// them. That first owner must be an Activity or the cast fails.
		if (0 == AppContext.density){
			
			final DisplayMetrics dm = new DisplayMetrics();
			((Activity)this.context).getWindowManager().getDefaultDisplay().getMetrics(dm);
		    density = dm.density;
		    widthPixels = dm.widthPixels;
			heightPixels = dm.heightPixels;
		    densityDpi = dm.densityDpi;
		    scaledDensity = dm.scaledDensity;
		    xdpi = dm.xdpi;
		    ydpi = dm.ydpi;

			metricsLog = new StringBuffer();
			metricsLog.append("density/scaled/dpi: ");  
			metricsLog.append(density);
			metricsLog.append("/");
			metricsLog.append(scaledDensity);
			metricsLog.append("/");
		    metricsLog.append(densityDpi);

		    // The density is overridden for some dpi values. 213 dpi gives 1.5. 320 and 480 dpi
		    // are raised to at least 2 and 3.
		    if (213 == densityDpi) {
		    	density = 1.5f;
		    	metricsLog.append(", density(ajusted for tv): ");  
		    	metricsLog.append(density);
		    } else if (320 == densityDpi && density < 2) {
		    	density = 2;
		    	metricsLog.append(", density(ajusted for XHIGH): ");  
		    	metricsLog.append(density);
		    } else if (480 == densityDpi && density < 3) {
		    	density = 3;
		    	metricsLog.append(", density(ajusted for XXHIGH): ");  
		    	metricsLog.append(density);		    	
		    } else if (  240 > densityDpi
		    		       &&
		    		     614400L < widthPixels * heightPixels ) {
		    	density = 1.5f;
		    	metricsLog.append(", density(ajusted): ");  
		    	metricsLog.append(density);
		    }
			metricsLog.append(", WxH: ");  
			metricsLog.append(widthPixels);
			metricsLog.append("x");  
			metricsLog.append(heightPixels);
			metricsLog.append(", x/ydpi: ");  
			metricsLog.append(xdpi);
			metricsLog.append("/");  
			metricsLog.append(ydpi);
			
			TLog.warn("App","METRIC=" + AppContext.metricsLog);

		}
		
		// The thread must be started before getLooper, or no looper exists for the handler.
		this.handlerThread.start();
		this.handler = new Handler(handlerThread.getLooper());
		this.service = new ServiceClient(this.context);		
	}

	/** current instance of the application context 
	 * @param key  the owner context */
	public static AppContext get(Context key) {
		AppContext contextOfInstance = instances.get(key);
		return contextOfInstance;
	}
	
	/** Releases the service and unregisters this instance. */
	public final void release() {
		this.service.release();
		this.handlerThread.quit();
		// The owner key is removed from the map, so get() returns null for it afterwards.
		AppContext.instances.remove(this.context);			
	}

	
	/** Posts the text to the service handler thread.  */
	public final void post(final String oob) {
		this.handler.post(new ToastRunnable(this, oob));
	}

	public final Context getContext() {
		return this.context;
	}

}
