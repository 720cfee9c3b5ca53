/*
 * A SurfaceView that opens a media path on one static TPlayerServer engine, sizes its surface and
 * measured dimensions from the video, and pushes state and media details to its host
 * ConsoleActivity. setVideoPath stores the path and calls openVideo. openVideo stops any previous
 * engine, decides proxying and the live flag, then builds and prepares an engine for
 * AppConfig.playerType 1 or 2 while holding the shared AppConfig.tplayerSem permit. Type 2 reads
 * duration and size and starts playback right after prepare; type 1 finishes in onPrepared.
 * Failures in either path go to onFault, which records statistics, logs a full report, and hands
 * off to the activity. The context is cast to ConsoleActivity throughout, so that cast fails for
 * any other host.
 */
package com.norbelia.android.player.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.Toast;

import com.norbelia.android.player.index.Prefs;
import com.norbelia.android.player.app.ConsoleActivity;
import com.norbelia.android.player.app.R;
import com.norbelia.android.player.app.AppVersion;
import com.norbelia.android.player.cache.AppConfig;
import com.norbelia.android.player.media.DeviceCompat;
import com.norbelia.android.player.media.FileInfo;
import com.norbelia.android.player.media.MimeTypeRegistry;
import com.norbelia.android.player.media.TLog;
import com.norbelia.android.player.media.UrlUtil;
import com.norbelia.android.player.service.audio.AudioThread;
import com.norbelia.media.CodecLoader;
import com.norbelia.media.PlayerListener;
import com.norbelia.media.TPlayerServer;

import java.io.File;

public class VideoView extends SurfaceView{
	String TAG = "<VideoView>" ;

	protected Context mCtx = null ;
	/**
	 * The path to play. setVideoPath sets it, stopPlayback clears it, and openVideo does nothing
	 * while it is null or empty.
	 */
	public  String    mUri ;
	protected    String      mTitle ;
	/**
	 * Reset to -1 at each open and replaced by adjustDuration's result, so any out-of-range value
	 * becomes -1 and canSeek turns false.
	 */
	protected    long mDuration = 0L;
	/**
	 * Last value read by getCurrentPosition; openVideo resets it to -1 so a position from the
	 * previous media does not linger.
	 */
	private long mLastSecondPosition = 0L;
	/**
	 * Reset to false at each open. It becomes true from an m3u8 site type or, in onPrepared, from
	 * the engine's own report. While true, canSeek refuses seeks.
	 */
	private boolean mIsBtv = false ;
	/**
	 * First guessed from the MIME type in openVideo. For type 2 it is then overwritten by whether
	 * the engine reports a positive width and height.
	 */
	private boolean mIsPureAudio = false ;
	
	public static final int TIMEOUT_LOCAL_DEFAULT = 10 ;
	public static final int TIMEOUT_STREAMING_ANDROID = 30 ;
	public static final int TIMEOUT_STREAMING_FFMPEG = 60 ;

	/**
	 * Static, so every VideoView shares one engine. stopEngine nulls it, and isPrepared and
	 * initialized both test it before any engine call.
	 */
	public static TPlayerServer mTPlayer = null ;
	/**
	 * Created only for playerType 2 and started after prepare; stopAudioThread interrupts it and
	 * drops the reference.
	 */
	public static AudioThread mAudioThread = null;
	/**
	 * Stays -1 until changeAudioStream succeeds; getAudioStreamCurrent reports any negative value
	 * as 0.
	 */
	private int  audio_stream_current = -1 ;
	/**
	 * Set from the engine's stream count (type 2) or to 1 in onPrepared; getAudioStreamNums
	 * reports values of 0 or less as 0.
	 */
	private int  audio_stream_totals  = -1 ;
    
	/**
	 * openVideo returns at once while this is null, so playback cannot start until a holder is
	 * present.
	 */
	protected SurfaceHolder mSurfaceHolder = null;
    /**
     * Video size used by onMeasure; 0 in either field means unknown and turns off the aspect
     * correction.
     */
    protected int mVideoWidth = 0 ;
    protected int mVideoHeight = 0 ;

    /**
     * openVideo sets -1; getBufferPercentage uses it only when positive.
     */
    private int mCurrentBufferPercentage;
    /**
     * Set in onPrepared and cleared in stopEngine; isPrepared also requires mTPlayer to be
     * non-null.
     */
    private boolean mIsPrepared = false ;
    /**
     * What onPrepared posts to videohandler, 100 ms after preparation ends.
     */
    static final int MESSAGE_PREPARED  = 0 ;

    /**
     * Added to the holder in initVideoView and again in openVideo.
     */
    SurfaceHolder.Callback  mSHCallback = new SurfaceCallback(this);  
    /**
     * Handed to each new engine in openVideo. stopPlayback sets it to null and then treats null as
     * already stopped.
     */
    private PlayerListener mPlayerListener;
    /***************************************************************************************************
                                                  Constructor
    ***************************************************************************************************/
	public VideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mCtx = context ;
		initVideoView();
	}
	
	/**
	 * Chooses the surface type by the engine type at construction time: push buffers for type 1
	 * and hardware otherwise. openVideo sets hardware again for type 2. Focus is requested so the
	 * view can take key input.
	 */
	private void initVideoView() {
		TLog.debug(TAG, "initVideoView()...");
		setVideoWidth(0);
		setVideoHeight(0);
		getHolder().addCallback(mSHCallback); 
		if (1 == AppConfig.playerType) {
			getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			TLog.info(TAG, "initVideoView() / surface = " + "android");
		} else {
			getHolder().setType(SurfaceHolder.SURFACE_TYPE_HARDWARE);
			TLog.info(TAG, "initVideoView() / surface = " + "ffmpeg");
		}
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
	}
	
	/**
	 * Records the failure in statistics and logs a one-line report of device, engine, source and
	 * media details. With a context, it then either hands a type 1 failure to the activity's error
	 * handler (logged as trying the ffmpeg player) or, for type 2, may send a crash report and
	 * asks the activity to finish after a delay with a toast. extension is taken but not read
	 * here; mimeType only selects extra file logging.
	 */
	final void onFault(String message, String extension, String mimeType) {
		String url = mUri ;
		// Once stopPlayback has cleared mUri, the report falls back to the playing model's path,
		// then to the literal "unknown". This keeps url non-null for the statistics call and the
		// File lookup below.
		if (url == null) {
    		if (ConsoleActivity.playingMediaModel != null) {
    			url = ConsoleActivity.playingMediaModel.getPath();
        	}
    		if (url == null) {
    			url = "unknown" ;
    		}
    	}

		String errorSummary = null ;
		// update returns an error summary that is appended to the report. Both update and save run
		// only when a statistics record exists.
		if (AppConfig.statistics!= null && AppConfig.statistics.getRecord() != null)  {
			errorSummary = AppConfig.statistics.update(
					System.currentTimeMillis(), 
					true, 
					1 == AppConfig.playerType, 
					AppConfig.useProxy, 
					AppConfig.isFromNet, 
					AppConfig.fromThirdApp, 
					url);
			AppConfig.statistics.save() ;
		}
		
    	// With no context, only the statistics step above has run: no report is logged and no
    	// retry or finish is requested.
    	if (mCtx == null) {
    		TLog.warn(TAG, "onFault()/mCtx is null");
    	} else {
        	if(message == null) {
        		message = "" ;
        	}
        	
		    // Each piece of activity text below is added only when non-empty. audio and fps are
		    // appended with no separator, unlike the others, which get ", ".
		    String title = ((ConsoleActivity) mCtx).getTitleText();
		    String others = ((ConsoleActivity) mCtx).getOthersInfo();
		    String video  = ((ConsoleActivity) mCtx).getVideoInfo();
		    String audio  = ((ConsoleActivity) mCtx).getAudioInfo();
		    String fps    = ((ConsoleActivity) mCtx).getFpsText();
		    String secondaryProgress  = ((ConsoleActivity) mCtx).getDownloadText();
		    
    		String errorMsg = message + " - " + "onFault()..." 
					    		   + DeviceCompat.getDeviceInfo() 
					    		   + ", " 
					    		   + ConsoleActivity.screenWidth
					    		   + "x" 
					    		   + ConsoleActivity.screenHeight 
					    		   + " | "
					    		   + ConsoleActivity.deviceName
					    		   + " | "
					    		   + ConsoleActivity.systemVersion
					    		   + ", " 
					    		   + (1 == AppConfig.playerType ? "h/w" : "s/w") 
					    		   + ", " 
					    		   + (AppConfig.isFromNet ? (isBtv() ? "live|": "vod|")+"streaming": ("local" +(AppConfig.fromThirdApp ? " by 3rd": ""))) 
					    		   + ", "
					    		   + (AppConfig.useProxy ? "with proxy": "no proxy")
								   + ", "
								   + (AppConfig.isContinue? "from breakpoint": "from head")
					    		   + ((AppConfig.statistics != null && AppConfig.statistics.getRecord() != null) ? ", "+AppConfig.statistics.getRecord() + (errorSummary != null ? ", (" + errorSummary+ ") errors found": "") : "" )
					    		   + ", " 
					    		   + url 
					    		   + ((title == null || title.length() <= 0) ? "" : ", "+title)
					    		   + ((others== null || others.length()<= 0) ? "" : ", "+others)
					    		   + ((audio == null || audio.length() <= 0) ? "" : audio)
								   + ((fps   == null || fps.length()   <= 0) ? "" : fps)
					    		   + ((video == null || video.length() <= 0) ? "" : ", "+video)
					    		   + ((secondaryProgress== null || secondaryProgress.length() <= 0) ? "" : ", "+secondaryProgress);

    		TLog.error(TAG, errorMsg);
    		
    		// For a local file with a known MIME type, file metadata is logged as well. An audio/
    		// type reads it through the context; anything else uses getVideoInfo. Paths that are
    		// not regular files are skipped.
    		if (!AppConfig.isFromNet) {
    			if (mimeType != null) {
    				File f = new File(url);
    				if (f.isFile()) {
        				String info = null ;
    					if (mimeType.startsWith("audio/")) {
        					info = FileInfo.getAudioInfo(mCtx, f);
        				} else {
        					info = FileInfo.getVideoInfo(f);
        				}
        				if (info != null) {
        					TLog.error(TAG, info);
        				}
    				}
    			}
    		}
    		
		    // A type 1 failure resumes from the model's downloaded value when isContinue is set;
		    // otherwise it starts from 0. The int cast truncates that value.
		    if (1 == AppConfig.playerType) {
		    	TLog.warn(TAG, "onFault() / try ffmpeg player");
		    	int sPosition = 0 ;
		    	if (AppConfig.isContinue && ConsoleActivity.playingMediaModel != null) {
		    		sPosition = (int) ConsoleActivity.playingMediaModel.getDownloaded();
				}
		    	((ConsoleActivity) mCtx).handleMediaPlayerOnError(10000, sPosition);
		    } else {
		    	/* send fault report */
		    	if (AppConfig.isFromNet) {
		    		// The report is sent only for network playback, a three-character channel code
		    		// starting "00", and a device value whose last decimal digit is 9. For
		    		// example, channel "001" with value 123459 sends it; "0012" never does.
		    		String channelCode = AppVersion.getChannelCode();
			    	if ((channelCode != null) && channelCode.startsWith("00")
			    			&& (3 == channelCode.length())) {
				    	int last = DeviceCompat.getImeiEsn(mCtx) % 10;
				    	if (9 == last) {
					    	TLog.verbose(TAG, "onFault() / try send fault report");
					    	// collect error info
							VideoViewException ex = new VideoViewException(this, errorMsg) ;
							com.norbelia.android.player.crash.CrashReporter.getInstance().handleException(ex);
				    	}
			    	}
		    	}
		    	
		    	TLog.warn(TAG, "onFault() / try to finish on Error");
		    	((ConsoleActivity) mCtx).notifyFinishOnError(5000L);
		        Toast.makeText(mCtx, R.string.tp_err_the_program_cant_be_played, Toast.LENGTH_SHORT).show();
		   }
    	}
	}
	
	/**
	 * Decides whether AppConfig.useProxy is set for the next engine. For network sources it is
	 * true only for type 1 playing an m3u8 stream on a site type the device cannot play natively.
	 * For local sources it needs proxyLocalSource plus either no native playback or type 2. An
	 * empty path always gives false.
	 */
	private boolean shouldProxy(){
		if ((mUri == null) || (mUri.length() == 0)) {
			TLog.warn(TAG, "shouldProxy()/no, mUri is null");
			return false;
		}
		boolean flag = false;
		if (AppConfig.isFromNet) {
			if ((1 == AppConfig.playerType) 
					&& UrlUtil.isM3u8Stream(AppConfig.siteType, mUri)
					&& !DeviceCompat.supportsNativePlayback(AppConfig.siteType)) {
				flag = true;
			}
			if (flag) {
				TLog.verbose(TAG, "shouldProxy()/yes");
			} else {
				TLog.verbose(TAG, "shouldProxy()/no");
			}
			return flag;
		}
		
		// For example, with proxyLocalSource true and playerType 2, the local result is true
		// whatever the device supports.
		flag = AppConfig.proxyLocalSource && (!DeviceCompat.supportsNativePlayback(null)
				|| (2 == AppConfig.playerType));
		if (flag) {
			TLog.verbose(TAG, "shouldProxy()/yes");
		} else {
			TLog.verbose(TAG, "shouldProxy()/no");
		}
		return flag;
	}
	
	private void startTimeoutMonitor() {
		// A new monitor thread is started for every open and given this view; openVideo calls it
		// once per engine it builds.
		OpenTimeoutThread timeoutThread = new OpenTimeoutThread(this);
		timeoutThread.start();
	}
	
	/**
	 * Opens mUri on a fresh engine. It must run after the surface holder exists; otherwise it
	 * returns with no effect and leaves openFailed false. Callers see failure through
	 * AppConfig.openFailed and onFault, not through an exception.
	 */
	final void openVideo() {	
		// Cleared first so a failure from an earlier open is not reported for this one; the
		// codec-failure path and the catch block set it again.
		AppConfig.openFailed = false ;
		
	    if (mSurfaceHolder == null) {
			TLog.info(TAG, "openVideo()..., ignored, for mSurfaceHolder is still null");
	        return;
	    }
	    
	    if (mUri == null || mUri.length() == 0) {
			TLog.info(TAG, "openVideo()..., ignored, for mUri is null");
	        return;
	    }

	    TLog.info(TAG, "openVideo()..., " + mUri);
	    // Tears down the old engine and audio thread first, so the static fields can be replaced
	    // safely below.
	    stopEngine();
	    
	    String extension = UrlUtil.getFileExtension(mUri);
	    String mimetype = MimeTypeRegistry.getInstance().getMimeType(extension);
	    String brief= (extension != null && extension.length() > 0 ? extension + ", " : "")
	    				+ (mimetype != null && mimetype.length() > 0 ? mimetype : "") ;
	    TLog.verbose(TAG, "openVideo() / " + brief);
	    // Early guess only; for type 2 the engine's reported size replaces it after prepare.
	    if ((mimetype != null) && mimetype.startsWith("audio/")) {
	    	setPureAudio(true);
	    } else {
	    	setPureAudio(false);
	    }
	    
	    // A third-party launch can only set isSwf, never clear it; other launches recompute it
	    // from the extension each time.
	    if (AppConfig.fromThirdApp) {
		    if ("swf".equalsIgnoreCase(extension)) {
		    	AppConfig.isSwf = true ;
		    }
	    } else {
		    AppConfig.isSwf = "swf".equalsIgnoreCase(extension);	
	    }
	    
	    // Must be decided before the engine is built, because the TPlayerServer constructor takes
	    // it; onFault also reports it.
	    AppConfig.useProxy = shouldProxy() ;

		//  init isBtv state
	    setBtv(false) ;	        
	    // Only network playback with a known site type can be marked live here; onPrepared can
	    // still set it from the engine.
	    if (AppConfig.isFromNet && AppConfig.siteType != null) {
	    	TLog.verbose(TAG, "keyOfUrl = "+ AppConfig.siteType);
	    	if (UrlUtil.isM3u8SiteType(AppConfig.siteType)) {
		        TLog.verbose(TAG, AppConfig.siteType + " identify as btv");
	        	setBtv(true) ;	        	
	    	}
	    } else {
	    	TLog.verbose(TAG, "isFromNet="+ AppConfig.isFromNet +", keyOfUrl=" + AppConfig.siteType);
	    }
	    
	    // Records whether a permit is held, so the catch block releases only a permit that acquire
	    // actually granted.
	    boolean semHeld = false ;
	    try {
	    		TLog.verbose(TAG, "openVideo()/tplayer_sem.acquire()");
	    		// The semaphore serialises opening and preparing the shared player. Every path
	    		// that leaves openVideo after this point releases it once: the codec-error return,
	    		// the interrupted path, the normal end and the catch block.
	    		AppConfig.tplayerSem.acquire();
	    		semHeld = true ;
	    		
	            // Thread.interrupted also clears the flag. An interrupted open releases the permit
	            // and builds no engine.
	            if (Thread.interrupted()) {
			    	TLog.warn(TAG, "openVideo()/interrupted()");
			    	AppConfig.tplayerSem.release();
	            } else {
		            if (2 == AppConfig.playerType) {
		            	TLog.info(TAG, "openVideo() / using ffmpeg player");
		            	// A codec load failure ends the open before any engine is built. It marks
		            	// openFailed, releases the permit, asks the activity to finish and shows a
		            	// long toast.
		            	if (CodecLoader.hasAnyFailure()) {
		            		TLog.warn(TAG, "openVideo() /isFfmpegPlayerError()");

		            		AppConfig.openFailed = true ; 	
		            		AppConfig.tplayerSem.release();
		            		semHeld = false ;
		            		TLog.verbose(TAG, "openVideo()/tplayer_sem.release()");
			            	/* try to finish on load codec error */
		    		    	if (mCtx != null) {
		    		    		TLog.warn(TAG, "openVideo() / try to finish on Error");
		    		    		((ConsoleActivity) mCtx).notifyFinishOnError(5000L);
		    		    	}
		    		        Toast.makeText(mCtx, R.string.tp_err_the_program_cant_be_played_using_jni_engine, Toast.LENGTH_LONG).show();
							return ;
		            	}
		                // The type 2 engine is paired with an audio thread at top priority, but
		                // the thread is started only after prepare below.
		                mTPlayer = new TPlayerServer(2, AppConfig.useProxy);
		                
		            	mAudioThread = new AudioThread(mTPlayer);
		            	mAudioThread.setPriority(Thread.MAX_PRIORITY);
		            } else {
		            	TLog.info(TAG, "openVideo() / using android player");
		            	mTPlayer = new TPlayerServer(1, AppConfig.useProxy);
		            }

		            // Started before the data source, display and prepare calls below, so it runs
		            // while they are in progress.
		            startTimeoutMonitor();
		            
					TLog.verbose(TAG, "openVideo() / try mTPlayer.setEncrypt");
		            mTPlayer.setEncrypt(DeviceCompat.getImeiEsn(mCtx), DeviceCompat.getWifiEsn(mCtx));
		            TLog.verbose(TAG, "openVideo() / mTPlayer.setEncrypt OK");
		            
		    	    // Set to -1 so values from the previous media cannot be read while the new one
		    	    // opens.
		    	    mDuration = -1 ;
		            setLastSecondPosition(-1);
		            mCurrentBufferPercentage = -1 ;
		            
		            mTPlayer.setPlayerListener(mPlayerListener);
		            
		            // Resume point when continuing. For example, downloaded 5000 of a total of
		            // 20000 starts at 5000. A value of 0 or less, or one at or past the total,
		            // starts at 0.
		            int breakpoint = 0 ;
			    	if (AppConfig.isContinue && ConsoleActivity.playingMediaModel!= null) {
		    			breakpoint = (int)ConsoleActivity.playingMediaModel.getDownloaded() ;
			    		if ((breakpoint > 0) && (breakpoint < ConsoleActivity.playingMediaModel.getTotal())) {
				    		TLog.info(TAG, "openVideo()/ start from " + breakpoint 
				    				+ "/" + ConsoleActivity.playingMediaModel.getTotal());
				    	} else {
				    		breakpoint = 0 ;
				    	}
		    		}
		            
		            boolean useHWDecoder = false ;
		    		// The hardware decoder flag is true only for type 1 on API level 14 or later;
		    		// type 2 always passes false.
		    		useHWDecoder = (Build.VERSION.SDK_INT >= 14) 
						&& (1 == AppConfig.playerType);
		    		TLog.verbose(TAG, "openVideo() / try mTPlayer.setDataSource " + mUri
		    				+", "+ breakpoint +", "+useHWDecoder);
			        mTPlayer.setDataSource(mUri, breakpoint, useHWDecoder) ;		        	    
			        TLog.verbose(TAG, "openVideo() / mTPlayer.setDataSource OK");
			        
			        if (AppConfig.isFromNet) {
			    		TLog.verbose(TAG, "openVideo() / try mTPlayer.setIsNetfile(true)");
	    				mTPlayer.setIsNetfile(true);
			    		TLog.verbose(TAG, "openVideo() / mTPlayer.setIsNetfile(true) OK");	    		
			        }
			        
		            if (2 == AppConfig.playerType) {
		    			getHolder().setType(SurfaceHolder.SURFACE_TYPE_HARDWARE);
		            }
		            
		    		getHolder().addCallback(mSHCallback);

					TLog.verbose(TAG, "openVideo() / try mTPlayer.setDisplay");
			        mTPlayer.setDisplay(mSurfaceHolder) ;	        	    
			        TLog.verbose(TAG, "openVideo() / mTPlayer.setDisplay OK");
			        
					TLog.verbose(TAG, "openVideo() / try mTPlayer.setCPUParameter("
							+ DeviceCompat.getCpuCores() +","+ DeviceCompat.getCpuMaxFreq() +")");
					mTPlayer.setCPUParameter(DeviceCompat.getCpuCores(), DeviceCompat.getCpuMaxFreq());
					TLog.verbose(TAG, "openVideo() / setCPUParameter() OK");
				
					TLog.verbose(TAG, "openVideo() / try mTPlayer.prepare()");
					// Type 1 finishes setup in onPrepared; type 2 continues right here with
					// duration, size and start.
					mTPlayer.prepare() ;
					TLog.verbose(TAG, "openVideo() / mTPlayer.prepare() OK");
				   		        
			        if (2 == AppConfig.playerType) {
			        	 mDuration = mTPlayer.getDuration() ;
						 TLog.info(TAG, "openVideo()/duration==" + mDuration);
						 mDuration = adjustDuration(mDuration);
						 TLog.info(TAG, "openVideo()/adjusted duration to " + mDuration);
			        	
				    	setVideoWidth(mTPlayer.getVideoSourceWidth()) ;
				    	setVideoHeight(mTPlayer.getVideoSourceHeight());
				    	// A zero or negative width or height marks the media as audio-only,
				    	// replacing the MIME guess.
				    	setPureAudio(getVideoWidth() <= 0 || getVideoHeight() <= 0);
				        
					    if (mSurfaceHolder != null) {
					    	if (!isPureAudio()) {
						    	int frameWidth = mSurfaceHolder.getSurfaceFrame().width();
						    	int frameHeight = mSurfaceHolder.getSurfaceFrame().height();
						    	
						    	TLog.debug(TAG, "surfaceCreated()/Frame WxH = " 
						    				+ frameWidth + "x" + frameHeight);
						    	
			        			// Using the long and short sides makes the choice the same in
			        			// either orientation. An empty frame falls back to the screen
			        			// size.
			        			int maxWH = Math.max(frameWidth, frameHeight);
			        			int minWH = Math.min(frameWidth, frameHeight);
			        			if ((maxWH <= 0) || (minWH <= 0)) {
			        				maxWH = Math.max(ConsoleActivity.screenWidth, ConsoleActivity.screenHeight) ;
			        				minWH = Math.min(ConsoleActivity.screenWidth, ConsoleActivity.screenHeight) ;
			        			}
			        			
								// pick a fixed surface size by the screen area
								int width = 640;
								int height = 480;

								if ((maxWH * minWH) >= (1920 * 1080)) {
									if ((maxWH / minWH) > 0) {
										width = 1920;
										height = 1080;
									} else if ((maxWH / minWH) > 0) {
										width = 1280;
										height = 800;
									} else {
										width = 640;
										height = 480;
									}

								} else if ((maxWH * minWH) >= (1280 * 800)) {
									if ((maxWH / minWH) > 0) {
										width = 1280;
										height = 800;
									} else {
										width = 640;
										height = 480;
									}
								}

								else if ((maxWH * minWH) >= (800 * 480)) {
									if ((maxWH / minWH) > 0) {
										width = 800;
										height = 480;
									} else {
										width = 640;
										height = 480;
									}
								}

								else if ((maxWH * minWH) >= (480 * 320)) {
										width = 480 ;
										height = 320 ; 
								} else {
										width = 320;
										height = 240;
								}

								// Device overrides come last: forceVgaSurface wins with 640x480,
								// otherwise useSourceSurfaceSize uses the video's own size.
								if (DeviceCompat.forceVgaSurface()) {
									width = 640;
									height = 480;
								} else if (DeviceCompat.useSourceSurfaceSize()) {
									width = getVideoWidth();
									height = getVideoHeight();
								}
	
								mSurfaceHolder.setFixedSize(width, height);
								TLog.debug(TAG, "openVideo()/FFMPEG_PLAYER setFixedSize()/WxH = "
										+ width + "x" + height);
					    	} else {
								// Audio-only media still gets a small fixed buffer of 320x240.
								mSurfaceHolder.setFixedSize(320, 240);
								TLog.debug(TAG, "openVideo()/FFMPEG_PLAYER setFixedSize()/WxH = 320x240");
					    	}
					    } else {
					    	TLog.warn(TAG, "openVideo()/FFMPEG_PLAYER: mSurfaceHolder is null");
					    }
					    
				    	((ConsoleActivity) mCtx).setScreenSize(ConsoleActivity.screenFlag);
						
					    ((ConsoleActivity) mCtx).toggleConsoleBar() ;
					    ((ConsoleActivity) mCtx).hideMediaInfoIfNeeded() ;
					    
					    TLog.verbose(TAG, "openVideo() / try mAudioThread.start()");
					    mAudioThread.start() ;
			    		TLog.verbose(TAG, "openVideo() / mAudioThread.start() OK");
					    
					    TLog.verbose(TAG, "openVideo() / try mTPlayer.start()");
			    		mTPlayer.start();
			    		TLog.verbose(TAG, "openVideo() / mTPlayer.start() OK");
			        }

			        // Normal exit of the type 1 or type 2 setup; type 1 takes the permit again in
			        // onPrepared.
			        AppConfig.tplayerSem.release();
			        TLog.verbose(TAG, "openVideo()/tplayer_sem.release()");
	            }
	    } catch (Exception e) {
	    	AppConfig.openFailed = true ;
	    	
	    	if (semHeld) {
	    		AppConfig.tplayerSem.release();
	    		TLog.verbose(TAG, "openVideo()/tplayer_sem.release()");
	    	}
	        
	    	String message = "openVideo() / " + e.toString() ;
	    	onFault(message, extension, mimetype);
	    }
	}

	/**
	 * Maps durations that isInvalidDuration rejects to -1. For example, 500 gives -1 and 120000
	 * stays 120000.
	 */
	public long adjustDuration(long d) {
		if (isInvalidDuration(d)) {
			d = -1L;
		}
		return d;
	}

	public boolean canSeek() {
		// Seeking needs a non-SWF source, a non-live stream and a valid duration; any one of these
		// failing blocks it.
		return !AppConfig.isSwf && !isBtv() && !isInvalidDuration(mDuration) ;
	}
	
	public void changeAudioStream(int nextItem) {
	        // Switches only to a different, in-range stream after preparation. With 3 streams and
	        // current 0, a request for 2 switches, while 3 or 0 is ignored. A successful switch
	        // refreshes the audio text.
	        if ( (nextItem < audio_stream_totals) && (nextItem >= 0) && nextItem != audio_stream_current && isPrepared() )
	        {
	    		TLog.debug(TAG, "setAudioStreamCurrent(" + nextItem +")");
	        	mTPlayer.changeAudioStream(nextItem);
	        	audio_stream_current = nextItem;
				updateAudioInfo();
	        }
	}
	
	public int getAudioStreamCurrent() {
		return ( (audio_stream_current >= 0) ? audio_stream_current : 0 );
	}
	
	public int getAudioStreamNums() {
		return ( (audio_stream_totals > 0) ? audio_stream_totals : 0 );
	}
    /***************************************************************************************************
                                    video engine ifs 
    ***************************************************************************************************/
    public long getBufferPercentage() {
        long percentage = 0 ;

        if (isPrepared()) {
        	if (mCurrentBufferPercentage > 0) {
                percentage = mCurrentBufferPercentage ;
        	}
        }
        if (2 == AppConfig.playerType) {
            if (isPrepared()) {
            	percentage = Math.round(mTPlayer.getBufferPercent());	            		
            }
        }
        if (percentage < 0) {
        	percentage = 0 ;
        } else if (percentage > 100) {
        	percentage = 100 ;
        }
        return percentage;
    }

    public double getCurrentFPS() {
		// -1 means unavailable: type 1 or not prepared.
		double fps = -1.0 ;
		if (2 == AppConfig.playerType) {
        	if (isPrepared()) {
        		fps = mTPlayer.getCurrentFPS();
        	}		
		}
        return fps;
    }

	/**
	 * Reads the engine's position and caches it in mLastSecondPosition; returns -1 before
	 * preparation.
	 */
	public long getCurrentPosition() {
	    if (isPrepared()) {
		    setLastSecondPosition(mTPlayer.getCurrentPosition());
		    return getLastSecondPosition();
	    }
	    return -1 ;
	}

	public long getDuration() {
	    return mDuration;
	}

	public long getLastSecondPosition() {
		return mLastSecondPosition;
	}

	public double getStreamFPS() {
		// -1 for type 1 or before preparation. This tests mIsPrepared directly rather than
		// isPrepared().
		double fps = -1.0 ;
		if (2 == AppConfig.playerType) {
        	if (mIsPrepared) {
        		fps = mTPlayer.getStreamFPS();
        	}		
		}
        return fps;
	}
	
	public PlayerListener getTPlayerListener() {
	   return mPlayerListener;
	}

	public int getVideoHeight() {
		TLog.verbose(TAG, "getVideoHeight: " + mVideoHeight);
       return mVideoHeight;
    }

	public int getVideoSourceHeight() {
		// With no engine this returns a fixed 150.
		if(mTPlayer != null)
			return mTPlayer.getVideoSourceHeight();
		else 
			return 150;
    }
    
	public int getVideoSourceWidth() {
		// With no engine this returns a fixed 200.
		if(mTPlayer != null)
			return mTPlayer.getVideoSourceWidth();
		else 
			return 200;
    }
    
	public int getVideoWidth() {
		TLog.verbose(TAG, "getVideoWidth: " + mVideoWidth);
       return mVideoWidth;
    }

	/**
	 * Stores the video size, swapping in the engine's source size when prepared and either given
	 * side is 0 or less. For example, (0, 0) with an engine reporting 1280x720 stores 1280x720. If
	 * the engine also reports 0, the given values are kept. With no engine, nothing is stored.
	 */
	public void initVideoSize(int width, int height) {
		TLog.info(TAG, "initVideoSize("+ width +", "+ height +")");
		if (!initialized()) {
	    	TLog.warn(TAG, "initVideoSize()/mTPlayer not initialized");
			return;
		}
		
		if (isPrepared() && (Math.min(width, height) <= 0)) {
			int w = mTPlayer.getVideoSourceWidth();
			int h = mTPlayer.getVideoSourceHeight();
			if (Math.min(w, h) > 0) {
				TLog.debug(TAG, "initVideoSize()/video: WxH = " + w + "x" + h);
				width = w;
				height = h;
			}
		}
		setVideoWidth(width);
		setVideoHeight(height);
	}

	public boolean initialized() {
	    return mTPlayer != null ;
	}

	public boolean isBtv() {
		return mIsBtv;
	}
	
	/**
	 * Valid means at least 1000 and below 86400000. -1 counts as invalid, so running
	 * adjustDuration again gives the same result.
	 */
	public boolean isInvalidDuration(long duration) {
		 return ((duration < 1000L) 
				 || (duration >= 86400000L));
	}

	public boolean isPlaying() {
	    return isPrepared() && mTPlayer.isPlaying() ;
	}
	
	public boolean isPrepared() {
	    return (mTPlayer != null) && mIsPrepared ;
	}
	
	public boolean isPureAudio() {
		return mIsPureAudio;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getDefaultSize treats the video size as the wanted size. It returns it under an
        // unspecified spec and the spec's size otherwise, so the correction below works on the
        // parent's size.
        int width = getDefaultSize(mVideoWidth, widthMeasureSpec);
        int height = getDefaultSize(mVideoHeight, heightMeasureSpec);

        // Outside fill (109) and the fixed ratios (112-114), landscape video keeps its aspect
        // ratio by shrinking one side. For example, a 1080x1080 view with 1920x1080 video gives a
        // height of 1080*1080/1920 = 607. Video that is not wider than tall is not corrected.
        if (109 != ConsoleActivity.screenFlag && ConsoleActivity.screenFlag < 112) { 
        	if (mVideoWidth > mVideoHeight) { //fix wide-screen video distortion
		        if (mVideoWidth > 0 && mVideoHeight > 0) {
		            // Cross-multiplying compares the view ratio with the video ratio without
		            // integer division losing precision.
		            if ( mVideoWidth * height  > width * mVideoHeight ) {
		                TLog.debug(TAG, "onMeasure() / image too tall, correcting");
		                height = width * mVideoHeight / mVideoWidth;
		            } else if ( mVideoWidth * height  < width * mVideoHeight ) {
		                TLog.debug(TAG, "onMeasure() / image too wide, correcting");
		                width = height * mVideoWidth / mVideoHeight;
		            } else {
		            	TLog.debug(TAG, "onMeasure() / aspect ratio is correct: " + 
		            	width+"/"+height+"="+mVideoWidth+"/"+mVideoHeight);
		            }
		        }
        	}
        }
        
        TLog.debug(TAG, "onMeasure() / setting size: " 
        			+ width + 'x' + height 
        			+ ", video: "
        			+ mVideoWidth + 'x' + mVideoHeight);
        setMeasuredDimension(width, height);
    }

	/**
	 * Finishes preparation. When already prepared it only restarts the engine. Otherwise, under
	 * the shared permit, it marks the view prepared, may set the live flag from the engine, and
	 * for type 1 reads the duration and starts playback. It then records the audio stream count
	 * and posts MESSAGE_PREPARED. Without an engine it is ignored.
	 */
	public void onPrepared() {
	   if ( !initialized() ) {
			TLog.verbose(TAG, "onPrepared()/!initialized(), so ignored");
	       return;
	   }
	   
		boolean semHeld = false ;
		try {
		   if ( isPrepared() ){
			   TLog.verbose(TAG, "onPrepared()/ already prepared.");
		       mTPlayer.start();  
		       TLog.verbose(TAG, "onPrepared()/ start ok.");
		   } else {
				TLog.verbose(TAG, "onPrepared()/tplayer_sem.acquire()");
		       AppConfig.tplayerSem.acquire();
		       semHeld = true ;

		       // As in openVideo, an interrupt here leaves the view unprepared and only returns
		       // the permit.
		       if (Thread.interrupted()) {
			    	TLog.warn(TAG, "onPrepared()/interrupted()");
			    	AppConfig.tplayerSem.release();
		       } else {
		    	   mIsPrepared = true ;
		    	   
			       if (AppConfig.isFromNet) {
				       // The engine can report a live stream that the site type did not reveal;
				       // this applies only to network sources.
				       if(!isBtv() && mTPlayer.isBtv())
				       {
				    	   TLog.verbose(TAG, "onPrepared()/setBtv(true)");
				    	   setBtv(true);
				       }
			       }
		           if (1 == AppConfig.playerType) {
		        	   TLog.info(TAG, "onPrepared()/it is android player.");
		        	   mDuration = mTPlayer.getDuration();
		        	   TLog.verbose(TAG, "onPrepared()/duration is " + mDuration);

		        	   mDuration = adjustDuration(mDuration) ;
						 
		        	   TLog.verbose(TAG, "onPrepared()/adjusted duration to " + mDuration);
	
		        	   mTPlayer.start(); 
		        	   TLog.verbose(TAG, "onPrepared()/ start ok.");
		           } else {
		        	   TLog.info(TAG, "onPrepared()/it is ffmpeg player.");
		           }
		           
				// Type 2 without codec failures reads the real stream count; every other case
				// assumes a single stream.
				if((2 == AppConfig.playerType) && !CodecLoader.hasAnyFailure())
					setAudioStreamNums(mTPlayer.getAudioStreamNum());
				else
					setAudioStreamNums(1);
				
			       if(videohandler!=null){
			    	   videohandler.sendEmptyMessageDelayed(MESSAGE_PREPARED, 100);
			       }  
				   
			       AppConfig.tplayerSem.release();
			       TLog.debug(TAG, "onPrepared()/tplayer_sem.release()");
		       }
		   }
		} catch (Exception e) {
		   // The permit, if one was taken above, is handed back before the fault is reported.
		   // onFault may start a retry that opens the player again.
		   if (semHeld) {
			   AppConfig.tplayerSem.release();
			   TLog.verbose(TAG, "onPrepared()/tplayer_sem.release()");
		   }
           
		   String extension = UrlUtil.getFileExtension(mUri);
		   String mimetype = MimeTypeRegistry.getInstance().getMimeType(extension);
           String message = "onPrepared() / " + e.toString() ;
		   onFault(message, extension, mimetype);
		}
	}
	

    /**
     * Acts only while playing. It flags the engine with setIsUserClick(true) and tells the
     * pause/play listener through onReleased.
     */
    public void pause(){
        if (isPlaying()) {
        	TLog.info(TAG, "pause()");
            mTPlayer.pause();
            mTPlayer.setIsUserClick(true);
            if (mOnPausePlay != null) {
            	mOnPausePlay.onReleased();
            }
        }
    }
    
	public void seekTo(long msec) {
		 // A seek needs preparation and canSeek. The activity's pending 1002 messages are removed
		 // first, and the target is cast to int for the engine. The failure logs name the first
		 // unmet condition.
		 if (isPrepared() && canSeek()) {
			 TLog.info(TAG, "mMediaPlayer.seekTo("+ msec +")");
			 ((ConsoleActivity) mCtx).removeMessages(1002);
			 mTPlayer.seekTo((int) msec);
		 } else if (!canSeek()) {
			 TLog.warn(TAG, "seekTo(" + msec + ") failed: "
					 + "!canSeek() ");			 
		 } else {
			 TLog.warn(TAG, "seekTo(" + msec + ") failed: "
					 + "!isPrepared()  ");			 
		 }
	}
	
	public void setAudioStreamNums(int stream) {
		audio_stream_totals = stream ;
	}

	public void setBtv(boolean live) {
		mIsBtv =live;
	}
	
	/**
	 * Loads a subtitle path into an existing engine and sets its font. The size is the screen's
	 * short side divided by the preference when that side is larger. For example, 1080 and 30 give
	 * 36; a preference of 2000 gives 1080/24 = 45; a preference of 0 or less keeps 32. Engine
	 * exceptions are only logged.
	 */
	public void setDisplaySubtitle(String path) {
		TLog.info(TAG, "setDisplaySubtitle() /uri = " + path);
		if (initialized()) {
			try {
			mTPlayer.setDisplaySubtitle(path);
			int minSide = Math.min(ConsoleActivity.screenWidth, ConsoleActivity.screenHeight) ;
			int fontsize = 32;
			if (Prefs.subtitleFontSize > 0) {
				if (minSide > Prefs.subtitleFontSize) {
					fontsize = minSide / Prefs.subtitleFontSize; 					
				} else {
					fontsize = minSide / 24; 
				}
			}
			mTPlayer.setSubtitleFont(fontsize, 
					Prefs.subtitleFontStyle, 
					Prefs.subtitleFontColor, 
					Prefs.subtitleFontName);
			} catch (Exception e) {
				TLog.debug(TAG, "setDisplaySubtitle() failed / "+ e.toString());
			}
		} else {
			TLog.debug(TAG, "setDisplaySubtitle() failed / !initialized()");
		}
		return ;
	}
	
	public void setLastSecondPosition(long postion) {
		mLastSecondPosition = postion;
	}
	
	protected VideoEventListener mOnPausePlay;

	public void setOnOnPausePlayListener(VideoEventListener l) { 
		mOnPausePlay = l;
	}
	
	public void setPureAudio(boolean isPureAudio) {
		mIsPureAudio = isPureAudio;
		TLog.debug(TAG, "setPureAudio(" + isPureAudio + ")");
	}
	
	public void setTPlayerListener(PlayerListener playerListener) {
	   mPlayerListener = playerListener;
	}

	public void setVideoHeight(int mVideoHeight) {
		this.mVideoHeight = mVideoHeight;
		TLog.verbose(TAG, "setVideoHeight: " + mVideoHeight);
	}

	/**
	 * Opens the new path at once, then asks for a layout pass so onMeasure runs again with the new
	 * video size.
	 */
	public void setVideoPath(String path) {
		TLog.info(TAG, "setVideoPath() /uri = " + path);
        mUri = path;
        TLog.debug(TAG, "setVideoPath() / try openVideo()");
        openVideo();
        TLog.debug(TAG, "setVideoPath() / openVideo() OK");
        requestLayout();
        TLog.debug(TAG, "setVideoPath() / requestLayout() OK");
        invalidate();
        TLog.debug(TAG, "setVideoPath() / invalidate() OK");
    }
	
	/**
	 * Requires layout params, so it is usable only once the view has been given params by a
	 * parent.
	 */
	public void setVideoScale(int width, int height) {
		TLog.debug(TAG, "setVideoScale WxH=" + width + "x" + height);
        ViewGroup.LayoutParams lp = getLayoutParams();
        lp.height = height;
        lp.width = width;
        setLayoutParams(lp);
	}

	public void setVideoWidth(int mVideoWidth) {
		this.mVideoWidth = mVideoWidth;
		TLog.verbose(TAG, "setVideoWidth: " + mVideoWidth);
	}

    /**
     * Restarts only a prepared engine and then notifies the pause/play listener through
     * onPrepared.
     */
    public void start() {
    	TLog.info(TAG, "start()...");
        if (isPrepared()) {  
                mTPlayer.start();
                if (mOnPausePlay != null)
                {
                	mOnPausePlay.onPrepared();
                }
        }
    }
    
	/**
	 * Interrupts the audio thread and waits up to 3000 ms for it. The reference is dropped even if
	 * the thread is still alive after the wait.
	 */
	public void stopAudioThread() {
		TLog.debug(TAG, "stopAudioThread()...");
		if (mAudioThread != null && mAudioThread.isAlive()) {
    		TLog.verbose(TAG, "stopAudioThread() / try mAudioThread.interrupt()");
    		mAudioThread.interrupt();
    		try {
	        	mAudioThread.join(3000);
	        	TLog.debug(TAG, "stopAudioThread() OK");
        	} catch (InterruptedException ex) {
	        	TLog.error(TAG, ex.toString());
	        }	
    	}
		mAudioThread = null ;
	}
    
	/**
	 * Stops playback and clears preparation so a new open can follow. It stops the audio thread
	 * first, broadcasts a pause command to the music service, and waits briefly. The engine
	 * reference is dropped in finally, even when stop throws IllegalStateException.
	 */
	public void stopEngine() {
		TLog.info(TAG, "stopEngine()..."); 
    	stopAudioThread();
    	
		TLog.info(TAG, "stopEngine() / try pause music"); 
		Intent i = new Intent("com.android.music.musicservicecommand");
		i.putExtra("command", "pause");
		mCtx.sendBroadcast(i);
        
    	try {
		     Thread.sleep(10);
        }catch (InterruptedException ex){
        	
        }
        
        if (mTPlayer != null) {
        	TLog.info(TAG, "try mTPlayer.stop()");
    		try{
	        	mTPlayer.stop();
	        	TLog.info(TAG, "TPlayer stoped");
    		}catch(IllegalStateException e){
    			TLog.warn(TAG, "stopEngine() failed: "+e.toString());
    		} finally {
    			mTPlayer = null ;
    		}
        }
        
    	mIsPrepared = false ;
    }
    
	public void stopPlayback() {
		// A null listener means playback was already stopped, so a repeat call does nothing. This
		// also leaves the next engine built by openVideo with no listener until setTPlayerListener
		// is called again.
		if (getTPlayerListener() == null) {
			TLog.info(TAG, "stopPlayback()...skip re-enter");
		} else {
			TLog.info(TAG, "stopPlayback()...");
			setTPlayerListener(null);
			TLog.verbose(TAG, "stopPlayback()/setTPlayerListener(null)");
	        stopEngine();
            mUri = null;
            TLog.verbose(TAG, "mUri cleared");
		}
	}
    /***************************************************************************************************
                                   TextView setting
    ***************************************************************************************************/
	public void updateAudioInfo() {
		if(isPrepared() && (2 == AppConfig.playerType)) { 
			if(!CodecLoader.hasAnyFailure()) {
				int ssnum = getAudioStreamNums();
				int current = getAudioStreamCurrent();
				if( (ssnum > 0) 
				 && (current < ssnum) && (current >= 0) )
				{
					int channels  = mTPlayer.getAudioChannels(current);
					int sampleRate= mTPlayer.getAudioSampleRateInHertz(current);
					String codecName= mTPlayer.getAudioCodecName(current);
					
					String prompt = "" ;
					
		            if (3 == channels) {
		            	prompt += "2 x " ;
		            } else if (2 == channels) {
		            	prompt += "1 x " ;
		            }
		            if (sampleRate > 0) {
		            	prompt += sampleRate + "Hz" ;
		            }
		            if (codecName != null && codecName.length() > 0) {  
			            if (prompt.length() > 0) {
			            	prompt += ", " ;
			            } 
		                prompt += codecName ;
		            }
		            
		            if (ssnum > 1) {
		            	prompt = (current + 1) + "#" + ", " + prompt;
		            }
		            
		            String audio = "" + mCtx.getString(R.string.tp_console_prompt_audio, prompt) ;
		            TLog.debug(TAG, "updateAudioInfo() audio = " + audio);
		       		((ConsoleActivity) mCtx).setAudioInfo(audio);
		       		return ;
				}
				TLog.debug(TAG, "updateAudioInfo() getAudioStreamNum() = " + ssnum);
			} 
		}
		((ConsoleActivity) mCtx).setAudioInfo(null);
	}

	public void updateDisplayTitle(String url) { 
		String prompt = "" ;
		Uri uri = Uri.parse(url) ;
		
		if (uri != null) {
			String scheme = uri.getScheme();
			if (scheme != null && scheme.length() > 0) {
				prompt += scheme + ":/";
			}
			
			String host = uri.getHost() ;
			if (host != null && host.length() > 0) {
				prompt += "/" + host ;
			}
			
			String path = uri.getEncodedPath() ;
			if (path != null && path.length() > 0) {
				prompt += path ;
				
				String strOnBtv = mCtx.getString(R.string.tp_console_prompt_is_btv) ;
				if (isBtv() && (strOnBtv != null && strOnBtv.length() > 0)) {
					if (prompt.length() > 0) {
						prompt += " | ";
					}
					prompt += strOnBtv ;
				} 

				String strOnPlayer = null;
				if (isPrepared()) {
					if (1 == AppConfig.playerType) {
						strOnPlayer = mCtx.getString(R.string.tp_console_prompt_is_native_engine) ;
					} else if (2 == AppConfig.playerType){
						strOnPlayer = mCtx.getString(R.string.tp_console_prompt_is_jni_engine) ;						
					}
				}
				if (strOnPlayer != null && strOnPlayer.length() > 0) {
					if (prompt.length() > 0) {
						prompt += " | ";
					}
					prompt += strOnPlayer;
				} 
			}
			
			((ConsoleActivity) mCtx).setDisplayUri(prompt);
			((ConsoleActivity) mCtx).setEngineSwitchIcon(AppConfig.playerType);
		}
	}
	
	/**
	 * Same tags as updateDisplayTitle, but prefixed by the given title instead of URI parts; an
	 * empty title leaves just the tags.
	 */
	public void updateDisplayTitle_old(String title) {
		String prompt = "" ;
		if (title == null || title.length() <= 0) {
		} else {
			prompt += title ;
		}
		
		String strOnBtv = mCtx.getString(R.string.tp_console_prompt_is_btv) ;
		if (isBtv() && (strOnBtv != null && strOnBtv.length() > 0)) {
			if (prompt.length() > 0) {
				prompt += " | ";
			}
			prompt += strOnBtv ;
		} 

		String strOnPlayer = null;
		if (isPrepared()) {
			if (1 == AppConfig.playerType) {
				strOnPlayer = mCtx.getString(R.string.tp_console_prompt_is_native_engine) ;
			} else if (2 == AppConfig.playerType){
				strOnPlayer = mCtx.getString(R.string.tp_console_prompt_is_jni_engine) ;						
			}
		}
		if (strOnPlayer != null && strOnPlayer.length() > 0) {
			if (prompt.length() > 0) {
				prompt += " | ";
			}
			prompt += strOnPlayer;
		} 

		((ConsoleActivity) mCtx).setDisplayUri(prompt);
		((ConsoleActivity) mCtx).setEngineSwitchIcon(AppConfig.playerType);
	}
	
	public void updateMediaInfo() {
		// Every update below reads playingMediaModel or its fields, so all of them are skipped
		// when there is no model.
		if (ConsoleActivity.playingMediaModel != null) {
			updateTitleInfo();
			updateOtherInfo();
			updateVideoInfo();
			updateAudioInfo();
			((ConsoleActivity) mCtx).setEngineSwitchIcon(AppConfig.playerType);
		}
	}
	
	/**
	 * Builds the upper-cased "others" line: extension (M3U8 for a network m3u8 stream), then live
	 * or VOD for network sources, then the engine tag once prepared. For example, a prepared type
	 * 2 live m3u8 gives "M3U8 | <live text> | <jni text>" in capitals. It assumes
	 * playingMediaModel is non-null.
	 */
	public void updateOtherInfo() {
		String strOnME = "" ;
		if (ConsoleActivity.playingMediaModel.getPath()!= null) {
			TLog.verbose(TAG, "updateOtherInfo() url = " + ConsoleActivity.playingMediaModel.getPath());
			String extension = "";
			if (AppConfig.isFromNet
					&& UrlUtil.isM3u8Stream(AppConfig.siteType, ConsoleActivity.playingMediaModel.getPath())) {
				extension = "M3U8";
			} else {
				extension = UrlUtil.getFileExtension(ConsoleActivity.playingMediaModel.getPath());				
			}
			if (extension != null && extension.length() > 0) {
				if (strOnME.length() > 0) {
					strOnME += " | ";
				}
				String strExt = extension;
				strOnME += strExt;
			}
		}
		
		if (AppConfig.isFromNet) {
			if (strOnME.length() > 0) {
				strOnME += " | ";
			}

			if (isBtv()) {
				strOnME += mCtx.getString(R.string.tp_console_prompt_is_btv);
			} else {
				strOnME += mCtx.getString(R.string.tp_console_prompt_is_vod);
			}
		}
		
		
		String strOnPlayer = null;
		if (isPrepared()) {
			if (1 == AppConfig.playerType) {
				strOnPlayer = mCtx
						.getString(R.string.tp_console_prompt_is_native_engine);
			} else if (2 == AppConfig.playerType) {
				strOnPlayer = mCtx
						.getString(R.string.tp_console_prompt_is_jni_engine);
			}
		}
		if (strOnPlayer != null && strOnPlayer.length() > 0) {
			if (strOnME.length() > 0) {
				strOnME += " | ";
			}
			strOnME += strOnPlayer;
		}

		strOnME = strOnME.toUpperCase();
		TLog.verbose(TAG, "updateOtherInfo() others = " + strOnME);
		((ConsoleActivity) mCtx).setOthersInfo(strOnME);
	}
	
	public void updateTitleInfo() {
		String info = "" ;
		if (ConsoleActivity.playingMediaModel.getFileName() != null 
				&& ConsoleActivity.playingMediaModel.getFileName().length() > 0) {
			//視需求控制是否要裁掉副檔名
			info = ConsoleActivity.playingMediaModel.getFileName();
		} 
		

		// Local titles drop the text after the last dot, but only when the dot is not the first
		// character. So "clip.part1.mkv" becomes "clip.part1" and ".hidden" is kept whole; network
		// titles keep the full name.
		if ((!AppConfig.isFromNet) 
				&& (info != null) 
				&& (info.length() > 0)) {
			int pos = -1;
	        if ((pos = info.lastIndexOf('.')) > 0) {
	        	info = info.substring(0, pos);
	        }
		}
		TLog.verbose(TAG, "updateTitleInfo() name = " + info);
		((ConsoleActivity) mCtx).setTitleText(info);
	}
	

	/**
	 * For video, shows "W x H" when both sides are positive, plus the codec for a type 2 engine
	 * without codec failures, such as "1280 x 720, <codec>", inside the video resource string.
	 * Audio-only media clears the line with null.
	 */
	public void updateVideoInfo() {
		String info = "" ;
		if (!isPureAudio()) {
			if (getVideoWidth() > 0 && getVideoHeight() > 0) {
				if (info.length() > 0) {
					info += ", "; 
				}
	            info += getVideoWidth() + " x " + getVideoHeight();
	        }
			
			if ( (mTPlayer != null) && (2 == AppConfig.playerType)) {
				if (!CodecLoader.hasAnyFailure()) {
					String vcodec = mTPlayer.getVideoCodeType();
					if (vcodec != null && vcodec.length() > 0) {
						if (info.length() > 0) {
							info += ", ";
						}
						info += vcodec;
					}
				}
			}
			TLog.verbose(TAG, "updateVideoInfo() video = " + info);
			info = mCtx.getString(R.string.tp_console_prompt_video, info) ;
			((ConsoleActivity) mCtx).setVideoInfo(info);
		} else {
			((ConsoleActivity) mCtx).setVideoInfo(null);
		}
	}

	/**
	 * Built during field initialisation with this view; onPrepared posts MESSAGE_PREPARED to it.
	 */
	Handler  videohandler = new VideoViewHandler(this);
}
