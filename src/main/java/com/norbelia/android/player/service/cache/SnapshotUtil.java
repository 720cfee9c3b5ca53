/*
 * Builds per-file snapshot records (a thumbnail bitmap plus codec, size, bitrate and duration
 * details) for the player's file list, and keeps them in a reference cache, in cache files and in
 * CacheIndex. A cache miss goes through load to fromFile, which first reads saved thumbnail and
 * info files through SnapshotLoader, then calls loadFromVideo for whatever is still missing, then
 * saves the new results. loadFromVideo tries the MediaStore thumbnail in loadByAndroid and then
 * FFmpeg in loadByFFMpeg, holding AppConfig.tplayerSem around each native read. A mode bitmask
 * carries what is still needed from step to step: bit 1 for metadata and bit 2 for a thumbnail.
 * Files that are not video get extension or MIME icons from assets, cached under the extension,
 * and the loading and unknown placeholder bitmaps are decoded once into static fields and shared
 * by many records.
 */
package com.norbelia.android.player.service.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;

import com.norbelia.android.player.app.PlayerLauncher;
import com.norbelia.android.player.cache.AppConfig;
import com.norbelia.android.player.index.CacheIndex;
import com.norbelia.android.player.index.FileException;
import com.norbelia.android.player.index.MessageException;
import com.norbelia.android.player.index.NoSdCardException2;
import com.norbelia.android.player.index.Prefs;
import com.norbelia.android.player.index.SnapshotInfo;
import com.norbelia.android.player.index.SnapshotLoader;
import com.norbelia.android.player.index.VersionMismatchException;
import com.norbelia.android.player.media.DeviceCompat;
import com.norbelia.android.player.media.FileInfo;
import com.norbelia.android.player.media.TLog;
import com.norbelia.android.player.media.VideoStore;
import com.norbelia.media.CodecLoader;
import com.norbelia.media.FFMpegRetriever;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public final class SnapshotUtil extends ReferenceCache {
	/**
	 * Reported to ReferenceCache as its size through getMaxSize; setThreadCount never lets it drop
	 * below 6.
	 */
	private int     threadCount = 6;
	/**
	 * Only written by setRefreshCacheStatus and read by isRefreshCacheStatus; nothing in this
	 * class acts on it.
	 */
	private static boolean    refreshCacheStatus = false;
	// Set by the background reload while CacheIndex.cleanAll deletes every cache file.
	private static boolean    cleanAllRunning = false;
	/**
	 * Created on first use in loadByFFMpeg and then reused by every later call.
	 */
	private static FFMpegRetriever retriever = null;
	
	/**
	 * Decoded from assets once by getLoadingThumbnail and put on every placeholder record, so it
	 * must stay unrecycled while any record holds it.
	 */
	private static Bitmap loadingThumbnail = null;
	/**
	 * Placeholder text for new records and the fallback that codecOrDefault returns for a missing
	 * codec name.
	 */
	private static String defaultText = "";
	/**
	 * Decoded once by getUnknownThumbnail and shared by every record whose capture produced
	 * nothing.
	 */
	private static Bitmap unknownThumbnail = null;

	//
	//  Setup interface
	//
	public SnapshotUtil(Handler handler) {
		super(handler);
		TLog.info("<SnapshotUtil>", "SnapshotUtil()......");
		// Keeps the shared static non-null before any SnapshotInfo is built with it.
		if (null == defaultText) {
			defaultText = "";
		}
	}
	
	/**
	 * Values of 6 or less are raised to 6, e.g. 4 gives 6 and 10 gives 10.
	 */
	public final void setThreadCount(int count) {
		if (count > 6) {
			threadCount = count;
		} else {
			threadCount = 6;
		}
	}
	
	@Override
	final int getMaxSize() {
		// The capacity value that ReferenceCache asks its subclass for.
		return threadCount;
	}
	
	//===============================================
	//
	//  SnapshotUtil
	//
	//      Interface with external module
	// 
	private static SnapshotInfo loadByAndroid(SnapshotInfo result, String filename) {
		// Fills the caller's record with a MediaStore thumbnail and returns the same object, or
		// returns null when the SDK is 4 or lower, the arguments are empty, the file is missing or
		// MediaStore does not know it. Setting result to null only changes the return value; the
		// caller's object keeps any fields already written.
		TLog.verbose("<SnapshotUtil>", "loadByAndroid()..." + filename + ", mode=2");
			
		//
		// MediaStore thumbnails are not used up to SDK level 4
		//
		if ( Build.VERSION.SDK_INT <= 4 /* Donut */ ) {
			
			TLog.warn("<SnapshotUtil>", "loadByAndroid() failed: SDK_INT <= 4");
			result = null;
	
		} else if ( null == result ||
					null == filename ||
					0 == filename.trim().length() ) {
			
			TLog.warn("<SnapshotUtil>", "loadByAndroid() failed: invalid parameter");
				result = null;
			
		} else if ( !new File(filename).isFile() ) {
			
			TLog.warn("<SnapshotUtil>", "loadByAndroid() failed: file not exists");
			result = null;
			
		} else if ( !VideoStore.isFromMediaStore(VideoStore.getVideoId(new File(filename))) ) {
			
			TLog.warn("<SnapshotUtil>", "loadByAndroid() failed: not on MediaStore");
			result = null;
			
		} else {
		
			// With NEON support and Android capture not forced, files outside DCIM/Camera skip the
			// MediaStore thumbnail: source 1 is marked, thumbnail left null, and loadFromVideo
			// goes on to FFmpeg for the frame.
			if (!CodecLoader.hasFfmpegOrRetrieverFailure() && CodecLoader.isNeonFfmpeg()) {
				if (null != result.path &&
					result.path.indexOf("DCIM/Camera") < 0) {
					TLog.verbose("<SnapshotUtil>", "loadByAndroid(): hit on MediaStore, try ffmpeg_v7_neon directly");
					result.addFlag( 1 );
					result.thumbnail = null;
					return result;
				}
			}
	
			TLog.verbose("<SnapshotUtil>", "loadByAndroid(): hit on MediaStore, try to get");
			// The id is looked up again, and the check below repeats the MediaStore test and also
			// turns away an id of -1.
			long lFileId = VideoStore.getVideoId(new File(filename));
	
			// Critical Section
			if (VideoStore.isFromMediaStore(lFileId) &&
					-1L != lFileId) {
				// Lets the finally block release the semaphore only when acquire actually
				// returned.
				boolean bAcquired = false;
				try {
					
					TLog.verbose("<SnapshotUtil>", "loadByAndroid()/tplayer_sem.acquire()");
					AppConfig.tplayerSem.acquire();
					bAcquired = true;
					// Thread.interrupted both tests and clears the interrupt flag; an interrupted
					// worker returns null without reading MediaStore.
					if (Thread.interrupted()) {
						TLog.warn("<SnapshotUtil>", "loadByAndroid()/interrupted()");
						result = null;
					} else {
						Bitmap sourceBitmap = VideoStore.getThumbnail(PlayerLauncher.appContext,
														   lFileId);
						if (null != sourceBitmap) {
							// Flag 1 records the MediaStore source even when the bitmap is later
							// rejected as bad.
							result.addFlag( 1 );
	
							int nWidth  = AppConfig.thumbWidth;
							int nHeight = AppConfig.thumbHeight;
	
							//
							//  Scale to cover the thumbnail size, then crop the center
							//
							float fScale;
							if (sourceBitmap.getWidth() < sourceBitmap.getHeight()) {
								fScale = (float) nWidth / sourceBitmap.getWidth();
							} else {
								fScale = (float) nHeight / sourceBitmap.getHeight();
							}
							Matrix matrix = new Matrix();
							matrix.setScale(fScale, fScale);
							float fSrcWidth  = sourceBitmap.getWidth();
							float fSrcHeight = sourceBitmap.getHeight();
							// Picks the axis that makes the scaled image cover the target. With a
							// 320x240 source and a 200x160 target, 1.333 is greater than 1.25, so
							// the ratio is 160/240 = 0.667 and the result is about 213x160. A
							// ratio between 0.9 and 1.0 leaves the matrix null, so the source is
							// used unscaled and the crop trims it.
							if (fSrcWidth / fSrcHeight > (float) nWidth / nHeight) {
								float fRatio = nHeight / fSrcHeight;
								if (!(fRatio < 0.9F) && !(fRatio > 1.0F)) {
									matrix = null;
								} else {
									matrix.setScale(fRatio, fRatio);
								}
							} else {
								float fRatio = nWidth / fSrcWidth;
								if (!(fRatio < 0.9F) && !(fRatio > 1.0F)) {
									matrix = null;
								} else {
									matrix.setScale(fRatio, fRatio);
								}
							}
							Bitmap scaledBitmap;
							if (matrix != null) {
								scaledBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0,
										sourceBitmap.getWidth(), sourceBitmap.getHeight(), matrix, true);
							} else {
								scaledBitmap = sourceBitmap;
							}
							// A new bitmap came from createBitmap, so the source is no longer
							// needed here.
							if (scaledBitmap != sourceBitmap) {
								sourceBitmap.recycle();
							}
							// Overflow on each axis; halving it centres the crop. For 213x160 into
							// 200x160 the offset is 13, so the crop starts at x = 6.
							int nOffsetX = Math.max(0, scaledBitmap.getWidth() - nWidth);
							int nOffsetY = Math.max(0, scaledBitmap.getHeight() - nHeight);
							Bitmap croppedBitmap = Bitmap.createBitmap(scaledBitmap, nOffsetX / 2, nOffsetY / 2, nWidth, nHeight);
							if (croppedBitmap != scaledBitmap) {
								scaledBitmap.recycle();
							}
	
							if (croppedBitmap == null) {
								result.thumbnail = null;
							} else {
	
								//
								//  Convert to RGB565
								//
								Bitmap rgbBitmap;
								// Thumbnails are kept as RGB_565; a copy in that format replaces a
								// bitmap in any other format, and the original is recycled.
								if (Bitmap.Config.RGB_565 != croppedBitmap.getConfig()) {
									
									rgbBitmap = croppedBitmap.copy(Bitmap.Config.RGB_565, true);
									croppedBitmap.recycle();
								} else {
									rgbBitmap = croppedBitmap;
								}
								
								// A bitmap rejected by isBadPicture leaves the thumbnail null, so
								// loadFromVideo keeps bit 2 and tries FFmpeg next.
								if (new FFMpegRetriever().isBadPicture(rgbBitmap)) {
									result.thumbnail = null;
									rgbBitmap.recycle();
								} else {
									result.thumbnail = rgbBitmap;
									// Position 1 marks a MediaStore thumbnail; refreshCacheOf and
									// fromFile save only positions 1 and 2.
									result.position = 1;
								}
							}
							if (sourceBitmap != result.thumbnail) {
								sourceBitmap.recycle();
							}
						}
					}
				} catch (java.lang.NoSuchMethodError pNoTrd) {
					
					// These failures are only logged, and the record is returned as filled so far,
					// so the FFmpeg step can still run.
					TLog.warn("<SnapshotUtil>", "loadByAndroid()/failed:" + pNoTrd.toString());
				} catch (java.lang.UnsatisfiedLinkError pNoLib) {
					
					TLog.warn("<SnapshotUtil>", "loadByAndroid()/failed:" + pNoLib.toString());
				} catch (java.lang.VerifyError vErr) {
					
					TLog.warn("<SnapshotUtil>", "loadByAndroid()/failed:" + vErr.toString());
				} catch (Exception e) {
					
					TLog.warn("<SnapshotUtil>", "loadByAndroid()/failed:" + e.toString());
				} finally {
					
					// A RuntimeException from release is logged, not thrown, so the method still
					// returns its result.
					try {
						if (bAcquired) {
							AppConfig.tplayerSem.release();
							TLog.verbose("<SnapshotUtil>", "loadByAndroid()/tplayer_sem.release()");
						}
					} catch (RuntimeException e) {
						TLog.warn("<SnapshotUtil>", "loadByAndroid()/" + e.toString());
					}
				}			
		    }	
		}

		return result;
	}

	//
	//  Scale bitmap to the thumbnail size
	//
	private static Bitmap scaleBitmap(Bitmap bitmap) {
		
		// Returns a bitmap sized exactly thumbWidth by thumbHeight; when the size already matches
		// it returns an RGB_565 copy. Either way the input stays with the caller, who recycles it
		// afterwards.
		Bitmap destbitmap = null;
		if (null == bitmap) {
			
			return null;
		} else if (bitmap.getWidth() != AppConfig.thumbWidth ||
				   bitmap.getHeight() != AppConfig.thumbHeight) {
			
			destbitmap = Bitmap.createScaledBitmap(bitmap, AppConfig.thumbWidth, AppConfig.thumbHeight, true);
			if (destbitmap == null) {
				
				TLog.warn("<SnapshotUtil>", "scaleBitmap()/createScaledBitmap failed");
			}
		} else {
			
			destbitmap = bitmap.copy(Bitmap.Config.RGB_565, true);
			if (destbitmap == null) {
				
				TLog.warn("<SnapshotUtil>", "scaleBitmap()/copy failed");
			}
		}
		return destbitmap;
	}
	
	/**
	 * The class-wide lock serialises every load, so the shared retriever and the native code have
	 * one user at a time. Mode must be 1 to 3. With mode 3 and a MediaStore hit, bit 2 is cleared
	 * and FFmpeg only reads metadata. Note that getLoadingThumbnail, getUnknownThumbnail and
	 * cleanCacheOf use the same class lock, so they wait for a running load.
	 */
	private static synchronized SnapshotInfo loadFromVideo(SnapshotInfo result, String filename, int mode) {
		
		SnapshotInfo _result = null;
		if (null != result &&
			null != filename &&
			filename.trim().length() != 0 &&
			mode >  0 &&
			mode <= 3) {
			
			TLog.verbose("<SnapshotUtil>", "loadFromVideo()" + filename + ", mode=" + mode);
			if ((mode & 2) > 0) {
				
				loadByAndroid(result, filename);
				if (result.thumbnail != null) {
					// A MediaStore thumbnail makes the frame capture unnecessary.
					mode &= ~2;
				}
				try {
					// When sleep is interrupted it throws, and swallowing that exception also
					// clears the thread's interrupt flag.
					Thread.sleep(10);
				} catch (InterruptedException e1) {
					// ignored
				}
			}
			
			// Nothing is left to do only when MediaStore gave the thumbnail and no metadata was
			// asked for.
			if ((mode & 2) <= 0 &&
				(mode & 1) <= 0) {
				
				_result = result;
			} else {
				
				SnapshotInfo ffmpegResult = loadByFFMpeg(result, filename, mode);

				try {
					Thread.sleep(10);
				} catch (InterruptedException e1) {
					// ignored
				}

				// FFmpeg returns null for bad arguments, a missing file, a library failure or an
				// interrupt. Nothing goes to CacheIndex then, but callers read the record
				// directly, so a thumbnail already on it survives.
				if (null == ffmpegResult) {
					if (null == result.thumbnail) {
						
						TLog.warn("<SnapshotUtil>", "loadFromVideo() failed /result = " + result + "; /filename = " + filename + "; /mode = " + mode); 
					}
					return null;
				}
				_result = ffmpegResult;
			}
			
			TLog.verbose("<SnapshotUtil>", "loadFromVideo() /result = " + _result);
			
			// The index entry is keyed by the record's path.
			CacheIndex.storeSnapshot(_result.path, _result);
		} else {
			
			TLog.warn("<SnapshotUtil>", "loadFromVideo() failed: invalid parameter /result = "+ result + "; /filename = " + filename + "; /mode = " + mode); 
		}
		
		return _result;
	}

	//
	//  loadByFFMpeg
	//
	private static SnapshotInfo loadByFFMpeg(SnapshotInfo result, String filename, int mode) {
		// Bit 1 reads codec, audio, size, bitrate, duration and frame rate into result, and bit 2
		// grabs one frame into a fresh RGB_565 bitmap. The semaphore is held across all native
		// calls. Returns result, or null when the read could not start.
		TLog.verbose("<SnapshotUtil>", "loadByFFMpeg()..." + filename + ", mode=" + mode);
		
		if (null == result ||
			null == filename ||
			0 == filename.trim().length() ||
			mode <= 0 ||
			mode > 3) {
			
			TLog.warn("<SnapshotUtil>", "loadByFFMpeg()/failed: invalid parameter");
			result = null;
		} else {
		
			final File pFile = new File(filename);
			if ( !pFile.isFile() ) {
				
				TLog.warn("<SnapshotUtil>", 
						  "loadByFFMpeg()/failed: file not exists - " + pFile.getName());
				result = null;
			} else {

				Bitmap   bitmap = null;
				Bitmap   _sharedbitmap = null;
				// Set when more metadata checks fail than pass; the frame grab is then skipped
				// because the file is judged unreadable.
				boolean  bTooManyError = false;
				
				// Eight checks are counted (two codecs, channels, sample rate, width, height,
				// bitrate, frame rate); duration is not counted.
				int nChkNum   = 0;
				int nErrorNum = 0;
				boolean  bAcquired = false;
				
				try
				{
					// Check library status
					if (CodecLoader.hasFfmpegOrRetrieverFailure()) {
						
						TLog.warn("<SnapshotUtil>", "loadByFFMpeg()/library has not been loaded");
						result = null;
									
					} else {
						// One retriever is shared by all calls; this method is only reached
						// through the synchronized loadFromVideo, so calls never overlap.
						if (null == retriever) {						
							retriever = new FFMpegRetriever();
						}
						
						// Checked again after the retriever exists, so a failure state present at
						// that point also stops the read.
						if (CodecLoader.hasFfmpegOrRetrieverFailure()) {
								
							TLog.warn("<SnapshotUtil>", "loadByFFMpeg()/library has not been loaded");
							result = null;
						} else {
							
							TLog.verbose("<SnapshotUtil>", "loadByFFMpeg()/tplayer_sem.acquire()");
							AppConfig.tplayerSem.acquire();
							bAcquired = true;
							if (Thread.interrupted()) {
								TLog.warn("<SnapshotUtil>", "loadByFFMpeg()/interrupted()");
								result = null;
							} else {
								
						        // The shared retriever is pointed at this file, and every getter
						        // below reads from it.
						        retriever.setDataSource(filename);
						        
						        if ((mode & 1) > 0) {
						        	
						        	result.index = 2;

						        	String codec_name = "";
						        	// codecOrDefault turns a null or blank name into defaultText,
						        	// so with the empty default a missing codec still counts as
						        	// invalid.
						        	String codecPart = codecOrDefault( retriever.getCodecName() );
									if (null == codecPart ||
										0 == codecPart.trim().length()) {
										TLog.warn("<SnapshotUtil>", "loadByFFMpeg()/getCodecName(): invalid - " + pFile.getName());
										 ++nErrorNum;
									} else {
										codec_name += codecPart;
										nChkNum  = 1;
									}
									codecPart = codecOrDefault( retriever.getAudioCodecName() );
									if (null == codecPart ||
										0 == codecPart.trim().length()) {
										TLog.warn("<SnapshotUtil>", "loadByFFMpeg()/getAudioCodecName(): invalid - " + pFile.getName());
										++nErrorNum;
									} else {
										// Joins as "video, audio", e.g. "h264, aac"; when the
										// video name is missing only the audio name is kept.
										if (codec_name.length() > 0) {
											codec_name += ", " + codecPart;
										} else {
											codec_name = codecPart;
										}
										TLog.verbose("<SnapshotUtil>", "loadByFFMpeg()/getAudioCodecName(): " + codecPart);
										++nChkNum;
									}
									result.codec = codec_name;

									String channel_samplerate = "";

									// 3 adds "2x" and 2 adds "1x"; any other positive count adds
									// nothing but still counts as valid. For example, 2 channels
									// at 44100 gives "1x44100Hz".
									int channel = retriever.getAudioChannels();
									if (channel > 0) {
										if ( 3 == channel ) {
											channel_samplerate += "2x";   
										} else if ( 2 == channel ) {
											channel_samplerate += "1x";   
										}
										TLog.verbose("<SnapshotUtil>", "loadByFFMpeg()/getAudioChannels(): " + channel);
										++nChkNum;
									} else {
										TLog.warn("<SnapshotUtil>", "loadByFFMpeg()/getAudioChannels(): invalid");
										++nErrorNum;
									}						

									int sample_rate = retriever.getAudioSampleRateInHertz();
									if (sample_rate > 0) {
										channel_samplerate += sample_rate + "Hz"; 
										TLog.verbose("<SnapshotUtil>", "loadByFFMpeg()/getAudioSampleRateInHertz(): " + sample_rate);
										++nChkNum;
									} else {
										TLog.warn("<SnapshotUtil>", "loadByFFMpeg()/getAudioSampleRateInHertz(): invalid");
										++nErrorNum;
									}
									
									result.audioName = channel_samplerate;									

									
									// width
									int width = retriever.getVideoWidth();
									// Width is accepted in [4, 3840) and height in [4, 2160); a
									// value out of range leaves the field unchanged and counts as
									// an error.
									if ( (width >= 4) && (width < 4 * 960) ) {
										++nChkNum;
										TLog.verbose("<SnapshotUtil>", "loadByFFMpeg()/getVideoWidth(): " + width);
										result.width = width;
									} else {
										TLog.warn("<SnapshotUtil>", "loadByFFMpeg()/getVideoWidth(): invalid - " + pFile.getName());
										++nErrorNum;
									}								

									// height
									int height = retriever.getVideoHeight();
									if ( (height >= 4) && (height < 4 * 540) ) {
										++nChkNum;
										TLog.verbose("<SnapshotUtil>", "loadByFFMpeg()/getVideoHeight(): " + height);
										result.height = height;
									} else {
										TLog.warn("<SnapshotUtil>", "loadByFFMpeg()/getVideoHeight(): invalid - " + pFile.getName());
										++nErrorNum;
									}

									// bitrate
									int nBitrate = retriever.getBitRate();
									boolean bOriginalBitrate = true;
									// Accepted range is [1024, 104857600); outside it, the bitrate
									// may be estimated from the duration below.
									if ( (nBitrate >= 8 * 128) && (nBitrate < 100 * 1024 * 1024) ) {
										++nChkNum;
										TLog.verbose("<SnapshotUtil>", "loadByFFMpeg()/getBitRate(): " + nBitrate);
										result.bitrate = nBitrate;
									} else {
										bOriginalBitrate = false;
										TLog.warn("<SnapshotUtil>", "loadByFFMpeg()/getBitRate(): invalid - " + pFile.getName());
										++nErrorNum;
									}

									// file size
									result.fileSize = pFile.length();

									// duration
									long lDuration = retriever.getDuration();
									// Duration is in microseconds and must lie between 1 second
									// (1,000,000) and 24 hours (86,400,000,000).
									if ( (lDuration >= 1000L * 1000L) && (lDuration < 60L * 60L * 1000L * 1000L * 24L) ) {
										TLog.verbose("<SnapshotUtil>", "loadByFFMpeg()/getDuration(): " + lDuration);
										result.durationUs = lDuration;
										if (!bOriginalBitrate) {
											// File length divided by whole seconds; the duration
											// is at least 1 s here, so the divisor is never zero.
											// For example, 50,000,000 bytes over 100 s gives
											// 500,000.
											int nEstimatedBitrate = (int)(pFile.length() / (lDuration / 1000L / 1000L));
											if (nEstimatedBitrate > 0 && nEstimatedBitrate <= 100 * 1024 * 1024) {
												result.bitrate = nEstimatedBitrate;											
												TLog.verbose("<SnapshotUtil>", "loadByFFMpeg()/setBitrate(" + nEstimatedBitrate +")  by file.length() / lDuration");
											}
										}
									} else {
										TLog.warn("<SnapshotUtil>", "loadByFFMpeg()/getDuration(): invalid - " + pFile.getName());
										if (bOriginalBitrate) {
											// The integer division runs before the multiplication:
											// 50,000,000 / 500,000 = 100, giving 100,000,000 µs.
											// nBitrate is at least 1024 here, so the division is
											// safe.
											long lEstimatedDuration = (pFile.length() / nBitrate * 1000L * 1000L);
											if ( lEstimatedDuration >= 1000L * 1000L && 
													  lEstimatedDuration < 60L * 60L * 1000L * 1000L * 24L ) {
												result.durationUs = lEstimatedDuration;											
											    TLog.verbose("<SnapshotUtil>", "loadByFFMpeg()/setDuration(" + lEstimatedDuration +") by file.length() / nBitrate");
											}
										}
									}

									// Frame Rate
									double lFrameRate = retriever.getVideoStreamFPS();
									// Frame rates from 0 to 40 inclusive pass; the value only
									// counts toward the checks and is not stored.
									if ( (lFrameRate >= 0.0) && (lFrameRate <= 40.0) ) {
										++nChkNum;
										TLog.verbose("<SnapshotUtil>", "loadByFFMpeg()/getVideoStreamFPS(): " + lFrameRate);
									} else {
										TLog.warn("<SnapshotUtil>", "loadByFFMpeg()/getVideoStreamFPS(): invalid");
										++nErrorNum;
									}

									// With eight checks, five or more failures mark the file, e.g.
									// 3 pass and 5 fail.
									if (nChkNum < nErrorNum) {

										TLog.warn("<SnapshotUtil>", 
												  "loadByFFMpeg()/tooManyError - " + pFile.getName());
										bTooManyError = true;
									}

									result.spannedText = Html.fromHtml("");
									if (null == result.spannedText) {
										
										TLog.warn("<SnapshotUtil>", "loadByFFMpeg()/GET digest Failed");
									} else {
										
										TLog.verbose("<SnapshotUtil>", "loadByFFMpeg()/GET digest OK");
									}
					            }
						        
								// The frame buffer exists only when a thumbnail is wanted; 200x160
								// is used when the thumbnail size is unset.
								if ((mode & 2) > 0) {
									
									// Frame buffer at thumbnail size
									if (AppConfig.thumbWidth > 0 && AppConfig.thumbHeight > 0) {
										bitmap = Bitmap.createBitmap(AppConfig.thumbWidth, AppConfig.thumbHeight, Bitmap.Config.RGB_565);
									} else {
										bitmap = Bitmap.createBitmap(200, 160, Bitmap.Config.RGB_565);
									}
									if (bitmap == null) {
										
										TLog.warn("<SnapshotUtil>", "allocFFMpegBuffer()/Failed");
									}
								}
								
								if (null == bitmap) {
									
									TLog.warn("<SnapshotUtil>", "loadByFFMpeg()/allocFFMpegBuffer failed");
								} else {
									
									TLog.verbose("<SnapshotUtil>", "loadByFFMpeg()/allocFFMpegBuffer OK");
									// The thumbnail already on result is remembered so the finally
									// block recycles it, since it is replaced or cleared below.
									_sharedbitmap = result.thumbnail;
									
									if (bTooManyError) {
										
										TLog.warn("<SnapshotUtil>",
												  "loadByFFMpeg()/tooManyError, no need get frame from FFMpeg - " + pFile.getName());					
										result.thumbnail = null;
									} else {
										
										long lMS = 0L;
										// Seeks to 1 second, capped at 95% of the duration. A
										// 1,050,000 µs file seeks to 997,500, and a file of 1 s or
										// shorter seeks to 0.
										if (result.durationUs > 1000 * 1000L) {
											lMS = (long)( 1000 * 1000L );
											if (lMS > (long)(result.durationUs * 0.95)) {
												lMS = (long)(result.durationUs * 0.95);
											}
										} 

										// A return of 0 means the frame was written into bitmap;
										// ownership moves to result, and clearing the local keeps
										// finally from recycling it.
										if (retriever.getFrameAtTime(bitmap, lMS, 1) == 0) {
											
											 TLog.verbose("<SnapshotUtil>", "loadByFFMpeg()/loadByFFMpeg() CAPTURE_FRAME OK");
											 
							            	 result.addFlag(2);
							            	 result.thumbnail = bitmap;
							            	 result.position = 2;
							            	 bitmap = null;
							             } else {
							            	 
							            	 TLog.warn("<SnapshotUtil>",
							            			 "loadByFFMpeg()/get frame from FFMpeg failed - " + pFile.getName());					
							            	 result.thumbnail = null;
							             }
									}	
									if (result.thumbnail == null) {
										
										TLog.warn("<SnapshotUtil>", "loadByFFMpeg()/get frame from FFMpeg Failed");
									}
								}
							}
						}
					}
				} catch (NoSuchMethodError pnot_surport_trdMode) {
					
					// Failures are logged and the partly filled record is returned.
					TLog.warn("<SnapshotUtil>", "loadByFfmpeg()/" + pnot_surport_trdMode.toString());
				} catch (UnsatisfiedLinkError ueNoLib) {
					
					TLog.warn("<SnapshotUtil>", "loadByFfmpeg()/" + ueNoLib.toString());
				} catch (java.lang.VerifyError vErr) {
					
					TLog.warn("<SnapshotUtil>", "loadByFfmpeg()/" + vErr.toString());
				} catch (Exception e) {
				    
					TLog.warn("<SnapshotUtil>", "loadByFfmpeg()/" + e.toString());
				} finally {
				    
					// Released only when acquired above; a missing library skips the acquire.
					if (bAcquired) {
						AppConfig.tplayerSem.release();
						TLog.verbose("<SnapshotUtil>", "loadByFFMpeg()/tplayer_sem.release()");
					}
					// Still set only if the buffer was not handed to result.
					if (null != bitmap) {
						bitmap.recycle();
					}
					if (null != _sharedbitmap) {
						_sharedbitmap.recycle();
					}
				}
			}
		}

		return result;
	}

	//
	//  refreshCacheOf
	//
	public static boolean refreshCacheOf(String filename) {
		
		// Rebuilds the cache files for one path outside the reference cache. It works out the mode
		// from what SnapshotLoader can load, captures what is missing and saves both files. It
		// returns true when either save succeeded, and false when nothing needed saving.
		boolean bResult = false;
		
		if ( !FileInfo.getMimeType(filename).startsWith("video/") ) {
			
			TLog.warn("<SnapshotUtil>", "refreshCacheOf()/failed: not video file: " + filename);
			bResult = false;
		} else {
			
			TLog.verbose("<SnapshotUtil>", "refreshCacheOf()..." + filename);
			
			SnapshotInfo info = new SnapshotInfo(
					filename,
					defaultText,
					defaultText);
			
			// bit 1: metadata needed, bit 2: frame capture needed
			int mode = 0;
			
			// Load Cache/Info
			try {
				
				TLog.verbose("<SnapshotUtil>", "refreshCacheOf()/try load Info");
				// A readable info file means no metadata needs to be read.
				if (null != SnapshotLoader.loadInfo(info)) {
					
					TLog.verbose("<SnapshotUtil>", "refreshCacheOf()/Info exists");
					mode = 0;
				} else {
					
					TLog.warn("<SnapshotUtil>", "Info not exists");
					mode = 1;
				}
			} catch (MessageException e) {
				
				TLog.warn("<SnapshotUtil>", "refreshCacheOf()/" + e.toString());
				mode = 1;
			} catch (NoSdCardException2 e) {
				
				// A missing SD card is not treated as missing info, so metadata is not read again.
				TLog.warn("<SnapshotUtil>", "refreshCacheOf()/" + e.toString());
				mode = 0;
			} finally {
				try {
					Thread.sleep(0L);
				} catch (InterruptedException e) {
					// ignored
				}
				if ((mode & 1) > 0) {
					TLog.warn("<SnapshotUtil>", "Need get metadata for " + filename);
				} else {
					TLog.verbose("<SnapshotUtil>", "refreshCacheOf()/No need get metadata for " + filename);
				}
			}
			
			// Load Cache/Thumbnail
			try {
				
				TLog.verbose("<SnapshotUtil>", "refreshCacheOf()/try load Thumbnail");
				if (null != SnapshotLoader.loadThumbnail(info)) {
					
					TLog.verbose("<SnapshotUtil>", "refreshCacheOf()/Thumbnail exists");
				} else {
					
					TLog.verbose("<SnapshotUtil>", "refreshCacheOf()/ThumbnailType = " + info.position);
					// Only position 0 asks for a capture here; other values, such as 16, leave bit
					// 2 as it is.
					if (info.position == 0) {
						mode |= 2;
					}
				}
			} catch (MessageException e) {
				
				TLog.warn("<SnapshotUtil>", "refreshCacheOf()/" + e.toString());
				mode |= 2;
			} catch (NoSdCardException2 e) {
				
				// Without a card the thumbnail bit is left unchanged here, but the null check
				// below can still set it.
				TLog.warn("<SnapshotUtil>", "refreshCacheOf()/" + e.toString());
			} finally {
				try {
					Thread.sleep(0L);
				} catch (InterruptedException e) {
					// ignored
				}
				if ((mode & 2) > 0) {
					TLog.warn("<SnapshotUtil>", "Need capture frame for " + filename);
				} else {
					TLog.verbose("<SnapshotUtil>", "refreshCacheOf()/No need capture frame for " + filename);
				}
			}
			
			// A missing bitmap always asks for a capture, whatever the position check above
			// decided.
			if (null == info.thumbnail) {
				mode |= 2;
			}
			
			// Capture Frame From Video && Log Info Automatically
			if (((mode & 1) > 0 || (mode & 2) > 0) && 16 != info.position) {
				
				loadFromVideo(info, filename, mode);
				if (null == info.thumbnail) {
					
					TLog.warn("<SnapshotUtil>", "loadFromVideo() Failed");
				}
			}
			
			// Save Cache/Thumbnail
			if ((mode & 2) > 0) {
				// Only MediaStore (1) and FFmpeg (2) thumbnails are written to the cache.
				if (info.position != 2 && info.position != 1) {
					
					TLog.warn("<SnapshotUtil>", "getThumbnailType() is " + info.position + ", no need save thumb for " + filename);
					bResult = false;
				} else {
					try {
						
						SnapshotLoader.saveThumbnail(info);
						bResult = true;
					} catch (FileException e) {
						
						TLog.warn("<SnapshotUtil>", "refreshCacheOf()/" + e.toString());
						bResult = false;
					} catch (NoSdCardException2 e) {
						
						TLog.warn("<SnapshotUtil>", "refreshCacheOf()/" + e.toString());
						bResult = false;
					} finally {
						// The record is not handed to any caller, so its bitmap is recycled once
						// it has been saved.
						if (null != info.thumbnail) {
							info.thumbnail.recycle();
							info.thumbnail = null;
						}
						try {
							Thread.sleep(0L);
						} catch (InterruptedException e) {
							// ignored
						}
					}
				}
			} else {
				
				TLog.verbose("<SnapshotUtil>", "refreshCacheOf()/No need update Thumbnail for " + filename);
				bResult = false;
			}
			
			// Save Cache/Info
			if ((mode & 1) <= 0 && (mode & 2) <= 0) {
				
				TLog.verbose("<SnapshotUtil>", "refreshCacheOf()/no need update Info for " + filename);
			} else {
				try {
					
					SnapshotLoader.saveInfo(info);
					TLog.verbose("<SnapshotUtil>", "refreshCacheOf()/saveInfo OK");
					bResult = true;
				} catch (FileException e) {
					
					TLog.warn("<SnapshotUtil>", "refreshCacheOf()/" + e.toString());
				} catch (NoSdCardException2 e) {
					
					TLog.warn("<SnapshotUtil>", "refreshCacheOf()/" + e.toString());
				} finally {
					try {
						Thread.sleep(0L);
					} catch (InterruptedException e) {
						// ignored
					}
				}
			}
		}
		
		return bResult;
	}

	//
	//  cleanCacheOf
	//
	public static synchronized void cleanCacheOf(String filename) {
		
		if (null == filename ||
			0 == filename.length()) {
		
		} else {
			// Deletes the info and thumbnail files for one path, each under its own lock; files
			// that do not exist are skipped.
			TLog.verbose("<SnapshotUtil>", "cleanCacheOf()..." + filename);
			
			String dirname = null;
			File pFile = null;
			
			dirname = DeviceCompat.getBestStorageDir().getAbsolutePath();

			// Files are named by String.hashCode, which may be negative, giving names such as
			// "info-12345".
			pFile = new File(dirname + "/.tplayer/.snapshot/info" + filename.hashCode());
			if (pFile.isFile()) {
				boolean bLocked = false;
				
				try {
					TLog.verbose("<SnapshotUtil>", "cleanCacheOf()/info_cache.acquire()");
					// On success the lock is released in the try block; the catch releases it only
					// if acquire had returned, and the result of delete is ignored.
					AppConfig.infoCacheLock.acquire();
					bLocked = true;
					pFile.delete();
					TLog.debug("<SnapshotUtil>", pFile.getName() + " is cleaned.");
					TLog.verbose("<SnapshotUtil>", "cleanCacheOf()/info_cache.release()");
					AppConfig.infoCacheLock.release();
				} catch (Exception e) {
					if (bLocked) {
						TLog.verbose("<SnapshotUtil>", "cleanCacheOf()/info_cache.release()");
						AppConfig.infoCacheLock.release();
					}
					TLog.warn("<SnapshotUtil>", "cleanCacheOf()/" + e.toString());
				}
			}

			pFile = new File(dirname + "/.tplayer/.thumbnail/thumb" + filename.hashCode());
			if (pFile.isFile()) {
				boolean bLocked = false;
				
				try {
					TLog.verbose("<SnapshotUtil>", "cleanCacheOf()/thumb_cache.acquire()");
					AppConfig.thumbCacheLock.acquire();
					bLocked = true;
					pFile.delete();
					TLog.verbose("<SnapshotUtil>", "cleanCacheOf()/" + pFile.getName() + " is cleaned.");
					TLog.verbose("<SnapshotUtil>", "cleanCacheOf()/thumb_cache.release()");
					AppConfig.thumbCacheLock.release();
				} catch (Exception e) {
					if (bLocked) {
						TLog.verbose("<SnapshotUtil>", "cleanCacheOf()/thumb_cache.release()");
						AppConfig.thumbCacheLock.release();
					}
					TLog.warn("<SnapshotUtil>", "cleanCacheOf()/" + e.toString());
				}
			}
		}
		
		return;
	}

	//
	//  setRefreshCacheStatus
	//
	public static void setRefreshCacheStatus(boolean status) {
		// A plain flag setter; the log text spells the name differently from the method.
		TLog.verbose("<SnapshotUtil>", "setRefreshCacheSatus(" + status + ")");
		refreshCacheStatus = status;
	}

	//
	//  setCleanAllRunning
	//
	public static void setCleanAllRunning(boolean running) {
		// Written from outside while CacheIndex.cleanAll runs; this class does not read it.
		TLog.verbose("<SnapshotUtil>", "setCleanAllRunning(" + running + ")");
		cleanAllRunning = running;
	}

	//
	//  isRefreshCacheStatus
	//
	public static boolean isRefreshCacheStatus() {
		return refreshCacheStatus;
	}
	
	/**
	 * Five minutes in milliseconds: 300,000.
	 */
	private static final long MAX_SNAPSHOT_CACHE_PERIOD = 1000 * 60 * 5;
	//
	//  isCacheObsolete
	//
	public static boolean isCacheObsolete(String filename, long date_modified) {
		// The cache counts as fresh only when both files exist and each lastModified is within
		// 300,000 of date_modified in either direction. For example, a thumbnail written 120,000
		// ms after date_modified passes.
		boolean bObsolete = true;
		File pThumbFile = null;
		if (null != filename &&
			filename.length() != 0) {
			File file = DeviceCompat.getBestStorageDir();
			if (null == file ||
				null == file.getAbsolutePath()) {
			} else {
			    pThumbFile = new File(file.getAbsolutePath() + "/.tplayer/.thumbnail/thumb" + filename.hashCode());
				if (!pThumbFile.isFile())
				{
					pThumbFile = null;
		    	}
		    }
		}
		// The info file is checked only after the thumbnail file is found to be fresh.
		if (pThumbFile != null && 
			Math.abs(pThumbFile.lastModified() - date_modified) <= MAX_SNAPSHOT_CACHE_PERIOD ) {
			File pInfoFile = null;
			if (null != filename &&
				filename.length() != 0) {
				File file = DeviceCompat.getBestStorageDir();
				if (null == file ||
					null == file.getAbsolutePath()) {
				} else {
				    pInfoFile = new File(file.getAbsolutePath() + "/.tplayer/.snapshot/info" + filename.hashCode());
					if ( !pInfoFile.isFile() ) {
						pInfoFile = null;
			    	}
			    }
			}
			if (pInfoFile != null && 
				Math.abs(pInfoFile.lastModified() - date_modified) <= MAX_SNAPSHOT_CACHE_PERIOD ) {
				bObsolete = false;
				TLog.debug("<SnapshotUtil>", "isCacheObsolete()/not obsolete: " + filename);
			} else {
				TLog.debug("<SnapshotUtil>", "isCacheObsolete()/info obsolete: " + filename);
			}
		} else {
			TLog.debug("<SnapshotUtil>", "isCacheObsolete()/thumb  obsolete: " + filename);
		}	
		
		return bObsolete;
	}

	//
	//  updateSnapInfo
	//
	public static boolean updateSnapInfo(String filename, long finish_position, long resume_position, long duration) {
		
		// Updates the resume, finish and duration fields of an existing info file, then re-stores
		// the record in CacheIndex and returns that result. It returns false when no info file
		// exists, because no new record is created.
		boolean result = false;
		
		TLog.verbose("<SnapshotUtil>", "updateSnapInfo()... ");
		
		if (filename == null) {
			
			TLog.warn("<SnapshotUtil>", "updateSnapInfo()/Failed: invalid param");
		} else if ( !FileInfo.getMimeType(filename).startsWith("video/") ) {
		
			TLog.warn("<SnapshotUtil>", "updateSnapInfo()/Failed: not a video file");
		} else {
			
			SnapshotInfo info = new SnapshotInfo(
					filename,
					"",
					"");
		    	
			try {
			    
				if (null != SnapshotLoader.loadInfo(info)) {

					TLog.verbose("<SnapshotUtil>", "updateSnapInfo()/legacy position/duration = " + info.resumePosition + "/" + info.durationUs);

					// A negative argument keeps the stored value, so -1 leaves that field
					// untouched.
					if (finish_position >= 0L) {
					    
						info.endPosition = finish_position;
					}
					if (resume_position >= 0L) {
					    
						info.resumePosition = resume_position;
					}
					
					if (duration >= 0L) {
					    
						info.durationUs = duration;
					}
					
					SnapshotLoader.saveInfo(info);
					TLog.verbose("<SnapshotUtil>", "updateSnapInfo()/new position/duration = " + info.resumePosition + "/" + info.durationUs);

					result = 
						CacheIndex.storeSnapshot(info.path, info);
					TLog.verbose("<SnapshotUtil>", "updateSnapInfo()/Index.updateSnapInfo = " + result);
				}
			} catch (MessageException e) {
				
				TLog.warn("<SnapshotUtil>", "updateSnapInfo()/" + e.toString());
			} catch (NoSdCardException2 e) {
				
				TLog.warn("<SnapshotUtil>", "updateSnapInfo()/" + e.toString());
			} catch (FileException e) {
				
				TLog.warn("<SnapshotUtil>", "updateSnapInfo()/" + e.toString());
			}
		}
		
		return result;
		
	}

	
	//
	//  getLoadingThumbnail
	//
	public static synchronized Bitmap getLoadingThumbnail() {
		
		// Decoded once; later calls return the cached bitmap. If appContext is null or the asset
		// fails to load, null is returned and the next call tries again.
		if (null == loadingThumbnail &&
		    null != PlayerLauncher.appContext) {
		    
			try {
				InputStream _is = PlayerLauncher.appContext.getAssets().open("icons/loading.png");
				Bitmap b = BitmapFactory.decodeStream(_is);
				_is.close();
				
				if (null != b) {
					
					TLog.verbose("<SnapshotUtil>", "loading default thumbnail OK");
				
					// scaleBitmap returns a new bitmap, so the decoded original can be recycled.
					loadingThumbnail = scaleBitmap(b);
				
					b.recycle();
					b = null;
					
					if (loadingThumbnail == null) {
						TLog.warn("<SnapshotUtil>", "scaleBitmap failed");
					} else {
						TLog.verbose("<SnapshotUtil>", "scaleBitmap OK");
					}
				} else {
				
					TLog.warn("<SnapshotUtil>", "loading default thumbnail failed");
				}
			} catch (IOException e) {
				
				TLog.warn("<SnapshotUtil>", "getLoadingThumbnail()/" + e.toString());
			}
		}
		
		return loadingThumbnail;		
	}

	//
	//  getVideoInfo
	//
	public static SnapshotInfo getVideoInfo(String filename) {
		
		// A cache hit counts only if a source flag (1 or 2) was recorded. Otherwise only
		// MediaStore is asked, never FFmpeg, and null is returned when it rejects the file.
		SnapshotInfo aResult = null;
		
		TLog.verbose("<SnapshotUtil>", "getVideoInfo()/... ");
		
		if ( !FileInfo.getMimeType(filename).startsWith("video/") ) {
		
			TLog.warn("<SnapshotUtil>", "getVideoInfo()/Failed: not a video file");
		} else {
			
			SnapshotInfo info = new SnapshotInfo(
					filename,
					defaultText,
					defaultText);
		    	
			try {

				TLog.verbose("<SnapshotUtil>", "getVideoInfo()/try loadInfo");
				if (null != SnapshotLoader.loadInfo(info) &&
				    (info.hasFlag(1) || 
				     info.hasFlag(2))) {
					
					TLog.verbose("<SnapshotUtil>", "getVideoInfo()/hit on cache");
					aResult = info;
					
					TLog.verbose("<SnapshotUtil>", "getVideoInfo()/result = " + aResult);

					return aResult;
				}				
			} catch (MessageException e) {
				
				TLog.warn("<SnapshotUtil>", "getVideoInfo()/" + e.toString());
			} catch (NoSdCardException2 e) {
				
				TLog.warn("<SnapshotUtil>", "getVideoInfo()/" + e.toString());
			}

			TLog.verbose("<SnapshotUtil>", "getVideoInfo()/try capture frame from android");
			aResult = loadByAndroid(info, filename);

			if (null != aResult) {

				TLog.verbose("<SnapshotUtil>", "getVideoInfo()/result = " + aResult);
				if (null != aResult.thumbnail) {

					// Only the metadata and flags are wanted, so any bitmap is recycled at once.
					aResult.thumbnail.recycle();
					aResult.thumbnail = null;
				}
			} else {

				TLog.warn("<SnapshotUtil>", "getVideoInfo()/mis-hit on cache and can't capture frame by android");
			}
		}
		
		return aResult;
	}

	//
	//  fromFile
	//
	private SnapshotInfo fromFile(String filename) {
		
		// Records for cache misses are built here. Files that are not video get icon records only
		// when indexAllType is on; otherwise they take the same path as video.
		TLog.verbose("<SnapshotUtil>", "fromFile()/fromFile()..." + filename);
		
		SnapshotInfo info = null;
		
		if ( !FileInfo.getMimeType(filename).startsWith("video/") &&
		     Prefs.indexAllType) {
			
			info = fromExt(filename);
			
			if (null == info) {
			
				info = createEmptyInfo();
				if (null != info) {
					info.path = filename;
				}
			}
		} else {
			
			// bit 1: metadata needed, bit 2: thumbnail needed
			int mode = 0;
			if (Prefs.displayDigest) {
				mode |= 1;
			}
			if (Prefs.displayThumbnail) {
				mode |= 2;
			}
		
			info = new SnapshotInfo(
				filename,
				defaultText,
				defaultText);
			
			// Load Cache/Thumb
			if ((mode & 2) > 0) {
				
				try {
					
					TLog.verbose("<SnapshotUtil>", "fromFile()/try load Thumbnail");
		    		SnapshotLoader.loadThumbnail(info);
				    if (null != info.thumbnail) {
				    	
				    	// A cached thumbnail of another size is rescaled, and the loaded original
				    	// is recycled.
				    	if (info.thumbnail.getWidth()  != AppConfig.thumbWidth ||
				    		info.thumbnail.getHeight() != AppConfig.thumbHeight) {
				    		
				    		Bitmap b = info.thumbnail;
				    		info.thumbnail = scaleBitmap(info.thumbnail);
				    		b.recycle();
				    		b = null;
				    	}
				    	
				    	TLog.verbose("<SnapshotUtil>", "fromFile()/loadThumbnail OK");
				    	
		    			// The cached thumbnail suffices, so no capture is needed.
		    			mode &= ~2; 	
				    } else {
				    	
				    	TLog.warn("<SnapshotUtil>", "loadThumbnail Failed");
				    }
				} catch (MessageException e) {
				    
					TLog.warn("<SnapshotUtil>", "fromFile()/" + e.toString());
				} catch (NoSdCardException2 e) {

					TLog.warn("<SnapshotUtil>", "fromFile()/" + e.toString());
					// With no card nothing can be read or saved, so the unknown icon is used when
					// a thumbnail is wanted and both bits are cleared.
					if (null == info.thumbnail) {
						if (null == unknownThumbnail) {
							unknownThumbnail = getUnknownThumbnail();
						}
						if (null != unknownThumbnail &&
								(mode & 2) > 0) {
							info.thumbnail  = unknownThumbnail;
						}
						info.position = 0;
					}	
					mode = mode & ~2 & ~1;
				} finally {
					if ((mode & 2) > 0) {
						TLog.warn("<SnapshotUtil>", "Need capture frame for " + filename);
					} else {
						TLog.verbose("<SnapshotUtil>", "fromFile()/No need capture frame for " + filename);
					}
				}
			}
		    
			// Load Cache/Info
			if ((mode & 1) > 0 || (mode & 2) > 0) {

				try {
					
					TLog.verbose("<SnapshotUtil>", "fromFile()/try load Info");
		    		if (null != SnapshotLoader.loadInfo(info)) {
		    			
		        		// On a cache hit the digest text is reset to an empty Spanned.
		        		info.spannedText = Html.fromHtml("");	    			
		    			TLog.verbose("<SnapshotUtil>", "fromFile()/Info exists");
		    			// Bit 2 may still be set, in which case the capture below runs with mode
		    			// 2.
		    			mode &= ~1; 	
		    		} else {
				    	
				    	TLog.warn("<SnapshotUtil>", "Info not exists");
				    }
				} catch (MessageException e) {
				    
					TLog.warn("<SnapshotUtil>", "fromFile()/" + e.toString());
				} catch (NoSdCardException2 e) {

					TLog.warn("<SnapshotUtil>", "fromFile()/" + e.toString());
					if (null == info.thumbnail) {
						if (null == unknownThumbnail) {
							unknownThumbnail = getUnknownThumbnail();
						}
						if (null != unknownThumbnail &&
								(mode & 2) > 0) {
							info.thumbnail  = unknownThumbnail;
						}
						info.position = 0;
					}	
					mode = mode & ~2 & ~1;
				} finally {
					if ((mode & 1) > 0) {
						TLog.warn("<SnapshotUtil>", "Need get metadata for " + filename);
					} else {
						TLog.verbose("<SnapshotUtil>", "fromFile()/No need get metadata for " + filename);
					}
				}
			}
			
			// Capture Frame From Video && Log Info Automatically
			if (((mode & 2) > 0) || ((mode & 1) > 0)) {
				
				if (16 != info.position) {

					loadFromVideo(info, filename, mode);
					
					if (info.thumbnail == null) {
						
						TLog.warn("<SnapshotUtil>", "loadFromVideo() Failed");
					}
				}
				
				// With no thumbnail, the shared unknown icon is used if one was wanted, and
				// position 16 is set in either case. Later capture attempts are then skipped, and
				// 16 is never saved as a thumbnail.
				if (null == info.thumbnail) {
					
					if (null == unknownThumbnail) {
						unknownThumbnail = getUnknownThumbnail();
					}
	
					if (null != unknownThumbnail &&
						(mode & 2) > 0) {

						info.thumbnail  = unknownThumbnail;
						TLog.verbose("<SnapshotUtil>", "fromFile()/Use unknown thumbnail");
					}
					
					info.position = 16;
				}
			}

			if ((mode & 2) > 0) {
	    		// Only captured thumbnails are saved, never the shared icon.
	    		if (info.position == 1 ||
	    			info.position == 2) {
					try {
					    
						SnapshotLoader.saveThumbnail(info);
					} catch (FileException e) { 
					    
						TLog.warn("<SnapshotUtil>", "fromFile()/" + e.toString());
					} catch (NoSdCardException2 e) {
						
						TLog.warn("<SnapshotUtil>", "fromFile()/" + e.toString());
					    {
					    	// Clearing both bits also skips the info save below.
					    	mode &= ~2;
					    	mode &= ~1;
					    }
					}
	    		} else {
		    		TLog.verbose("<SnapshotUtil>", 
		    				"fromFile()/getThumbnailType() is " + 
		    				info.position +
		    				", no need to save thumb for " +
		    				filename);
	    		}
			} else {
				TLog.verbose("<SnapshotUtil>", "fromFile()/no need update Thumbnail for " + filename);
			}
			
			// Save Cache/Info
			if ((mode & 1) > 0 || 
				(mode & 2) > 0) {

				try {
					
					SnapshotLoader.saveInfo(info);
					
					TLog.verbose("<SnapshotUtil>", "fromFile()/saveInfo OK");
				} catch (FileException e) {
					
					TLog.warn("<SnapshotUtil>", "fromFile()/" + e.toString());
				} catch (NoSdCardException2 e) {
					
					TLog.warn("<SnapshotUtil>", "fromFile()/" + e.toString());
				}	
			} else {
				TLog.verbose("<SnapshotUtil>", "fromFile()/no need update Info for " + filename);
			}
		}
		// The record may carry unknownThumbnail, which a static field also holds and other records
		// share.
		return info;
	}
	
	//
	//  fromExt
	//
	private SnapshotInfo fromExt(String filename) {
		
		// Icon records are cached by extension. A record found in the cache is returned as is,
		// keeping the path of the file it was built for.
		String   ext_name = FileInfo.getFileExtension(filename);
		SnapshotInfo aFile = (SnapshotInfo)super.get(ext_name);
		if (null == aFile) {
		
			aFile = new SnapshotInfo(
				filename,
				defaultText,
				defaultText);			
		
			// Without an app context the record gets no icon or position and is not stored.
			if (null != PlayerLauncher.appContext) {
				try {
					
					InputStream _is = PlayerLauncher.appContext.getAssets().open("icons/ext/" + ext_name + ".png");
					Bitmap b = BitmapFactory.decodeStream(_is);
					if (null != b) {
					    aFile.thumbnail = scaleBitmap(b);
						b.recycle();
						b = null;
					} else {
						
						aFile.thumbnail = null;
					}
					_is.close();
				} catch (IOException e) {

					// Falls back to icons/mime/<type_subtype>.png, then icons/mime/<type>.png;
					// "audio/mpeg" tries "audio_mpeg.png" and then "audio.png".
					try {

						String strModality = 
							FileInfo.getMimeType(filename).replace('/', '_');

						InputStream _is = PlayerLauncher.appContext.getAssets().open("icons/mime/" + strModality + ".png");
						Bitmap b = BitmapFactory.decodeStream(_is);
						if (null != b) {
						    aFile.thumbnail = scaleBitmap(b);
							b.recycle();
							b = null;
						} else {
							
							aFile.thumbnail = null;
						}
						_is.close();
					} catch (IOException e2) {

						try {

							String strType = 
								FileInfo.getMimeType(filename).split("/")[0];

							InputStream _is = PlayerLauncher.appContext.getAssets().open("icons/mime/" + strType + ".png");
							Bitmap b = BitmapFactory.decodeStream(_is);
							if (null != b) {
								aFile.thumbnail = scaleBitmap(b);
								b.recycle();
								b = null;
							} else {

								aFile.thumbnail = null;
							}
							_is.close();
						} catch (IOException e3) {
							
							TLog.warn("<SnapshotUtil>", "fromExt()/" + e3.toString());
						}
					}	
				}
				// Position 4 and index 4 mark icon records built from the extension.
				aFile.position = 4;
				aFile.index = 4;
				aFile = (SnapshotInfo)super.store(ext_name, aFile);
			
			}	
		}
		return aFile;
	}

	//---------------------------------------------------------------------------------------------
	private static String codecOrDefault(String codec) {
		// null, "" or "  " gives defaultText; any other name is returned unchanged.
		return null == codec ||
			   0    == codec.trim().length() ? defaultText:codec;
	}
	
	
	//
	//  getUnknownThumbnail
	//
	private static synchronized Bitmap getUnknownThumbnail() {

		// Same lazy pattern as getLoadingThumbnail, holding the same class lock.
		if (null == unknownThumbnail &&
		    null != PlayerLauncher.appContext) {
			
			try {
				InputStream _is = PlayerLauncher.appContext.getAssets().open("icons/unknown.png");
				Bitmap b = BitmapFactory.decodeStream(_is);
				_is.close();
				
				if (null != b) {
					
					TLog.verbose("<SnapshotUtil>", "loading unknown thumbnail OK");
				
					unknownThumbnail = scaleBitmap(b);
				
					b.recycle();
					b = null;
					
					if (unknownThumbnail == null) {
						TLog.warn("<SnapshotUtil>", "scaleBitmap failed");
					} else {
						TLog.verbose("<SnapshotUtil>", "scaleBitmap OK");
					}
				} else {
				
					TLog.warn("<SnapshotUtil>", "loading unknown thumbnail failed");
				}
			} catch (IOException e) {
				
				TLog.warn("<SnapshotUtil>", "getUnknownThumbnail()/" + e.toString());
			}
		}
		
		return unknownThumbnail;
	}
	
	//
	//  createEmptyInfo
	//
	private synchronized SnapshotInfo createEmptyInfo() {

		// Builds a fresh placeholder with the loading icon, an empty digest, index 4 and position
		// 8. The nested blocks only group statements and do not change the order of steps.
		SnapshotInfo aResult = new SnapshotInfo(
				defaultText,
				defaultText,
				defaultText);
	    
		{
			{
				{
					{
					
					    if (null == loadingThumbnail) {
					        // getLoadingThumbnail takes the class lock while this method already
					        // holds the instance lock, so it can wait behind a running
					        // loadFromVideo.
					        loadingThumbnail = getLoadingThumbnail();
					    }
					    if (null != loadingThumbnail) {
						    aResult.thumbnail = loadingThumbnail;
					    }
					}{
							
				    Spanned _tmp = Html.fromHtml("");
				    if (null != _tmp) {
					    aResult.spannedText = _tmp;
				    } else {
						TLog.warn("<SnapshotUtil>", "loading util_digest_none failed");
					}
				}
				{
				    aResult.index = 4;
				    aResult.position = 8;
				}}}
		}
		
		return aResult;
	}

	@Override
	final Object load(Object key) {
		
		// The key must be a String path; any other type fails the cast.
		return fromFile((String)key);
	}
	
	@Override
	final synchronized Object defaultValue() {
		
		// Each call returns a new placeholder record, although every placeholder shares the same
		// loading bitmap.
		return createEmptyInfo();
	}
}
