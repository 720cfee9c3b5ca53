/*
 * Saves and restores per-media snapshot data in the best storage directory. A SnapshotInfo record
 * goes to .tplayer/.snapshot/info<hash> and its thumbnail to .tplayer/.thumbnail/thumb<hash>,
 * where <hash> is info.path.hashCode(). Each save moves the current file aside to an old_ name,
 * writes a new_ file, then swaps it in; its finally block puts the old copy back if no current
 * file is left and deletes the temporaries. Each load renames a leftover old_ copy into place when
 * the current file is missing. Info files are touched under AppConfig.infoCacheLock and thumbnails
 * under AppConfig.thumbCacheLock.
 */
package com.norbelia.android.player.index;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.norbelia.android.player.cache.AppConfig;
import com.norbelia.android.player.media.DeviceCompat;
import com.norbelia.android.player.media.TLog;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Holds only static methods; the state they share is the files on storage and the two AppConfig
 * locks.
 */
public final class SnapshotLoader {
	/**
	 * Serializes info with its own writeTo into new_info<hash> and swaps it in as info<hash>. A
	 * missing mount or a bad storage directory gives NoSdCardException2, and any exception inside
	 * the try becomes FileException.
	 */
	public static void saveInfo(final SnapshotInfo info) throws NoSdCardException2, FileException {
		if(!DeviceCompat.isExternalMounted()) {
			//Sdcard not exist
			throw new NoSdCardException2();
		}
		
		final File mountPath = DeviceCompat.getBestStorageDir();
		
		// A mounted card is not enough: the chosen directory may still be null or not a directory,
		// which is treated the same as a missing card.
		if (mountPath == null || !mountPath.isDirectory()) {
			//Sdcard not exist
			throw new NoSdCardException2();
		}
		
		File new_info_file = null;
		File old_info_file = null;
		File cur_info_file = null;
		DataOutputStream s_dos = null;
		boolean locked = false;
		try {
			// cur_info_file is reused for the folder checks before it gets its final value. The
			// result of mkdirs is ignored, so a folder that could not be created only shows up
			// later when the FileOutputStream fails to open.
			cur_info_file = new File(mountPath.getAbsolutePath() + "/.tplayer");
			if (!cur_info_file.isDirectory()) {
				cur_info_file.mkdirs();
			}
			
			cur_info_file = new File(mountPath.getAbsolutePath() + "/.tplayer/.snapshot");
			if (!cur_info_file.isDirectory()) {
				cur_info_file.mkdirs();
			}
			
			// The hash is written as a signed decimal, so a hashCode of -12345 gives info-12345,
			// old_info-12345 and new_info-12345, all in the same .snapshot folder.
			cur_info_file = new File(mountPath.getAbsolutePath() + "/.tplayer/.snapshot/info" + info.path.hashCode());
			//create block
			{
				//if an old info file exist,
				//we must delete the old info file
				//before save current info file
				TLog.verbose("<SnapshotLoader>", "info_cache.acquire()");
				// infoCache is held from here until the new file is in place. The catch block
				// releases it on any exception thrown inside the try once it is held.
				AppConfig.infoCacheLock.acquire();
				locked = true;
				
				TLog.verbose("<SnapshotLoader>", "save Info"+info.path.hashCode()+" for " + info.path);
				// The current file is moved to old_info rather than deleted, so a copy survives
				// while the new one is written. A stale old_info from an earlier run is deleted
				// first; if that delete fails, the rename is skipped and info stays where it is.
				if (cur_info_file.isFile()) {
					old_info_file = new File(mountPath.getAbsolutePath() + "/.tplayer/.snapshot/old_info" + info.path.hashCode());
					boolean canRemove = true;
					if (old_info_file.isFile()) {
						if (old_info_file.delete()) {
							TLog.verbose("<SnapshotLoader>", old_info_file.getName() + " found, delete OK");
						} else {
							TLog.debug("<SnapshotLoader>", old_info_file.getName() + " found, but fail to delete");
							canRemove = false;
						}
					}
					if (canRemove) {
						if (cur_info_file.renameTo(old_info_file)) {
							TLog.verbose("<SnapshotLoader>", "rename " + cur_info_file.getName() + " to " + old_info_file.getName() + " OK");
						} else {
							TLog.debug("<SnapshotLoader>", "rename " + cur_info_file.getName() + " to " + old_info_file.getName() + " failed");
						}
					}
				}
				
				//create new info file
				new_info_file = new File(mountPath.getAbsolutePath() + "/.tplayer/.snapshot/new_info" + info.path.hashCode());
				// FileOutputStream creates or truncates new_info. If opening it or writeTo fails,
				// the finally block renames old_info back to info, because info no longer exists
				// at that point.
				s_dos = new DataOutputStream(new FileOutputStream(new_info_file));
				info.writeTo(s_dos);
				TLog.verbose("<SnapshotLoader>", "write to new file OK");
				
				//delete the current info file
				boolean canRemove = true;
				// Normally info was already moved away above, so this delete only matters when
				// that rename failed or was skipped. If info still cannot be removed, new_info is
				// not renamed and the finally block deletes it, so the earlier info stays.
				if (cur_info_file.isFile()) {
					if (cur_info_file.delete()) {
						TLog.verbose("<SnapshotLoader>", cur_info_file.getName() + " found, delete OK");
					} else {
						TLog.debug("<SnapshotLoader>", cur_info_file.getName() + " found, but fail to delete");
						canRemove = false;
					}
				}
				//rename the new info file to the final info file
				if (canRemove) {
					// After a successful rename the swap is complete, and old_info is only a
					// leftover that the finally block deletes.
					if (new_info_file.renameTo(cur_info_file)) {
						TLog.verbose("<SnapshotLoader>", "rename " + new_info_file.getName() + " to " + cur_info_file.getName() + " OK");
					} else {
						TLog.debug("<SnapshotLoader>", "rename " + new_info_file.getName() + " to " + cur_info_file.getName() + " failed");
					}
				}
				
				TLog.verbose("<SnapshotLoader>", "info_cache.release()");
				AppConfig.infoCacheLock.release();
			}
		} catch(Exception e) {
			TLog.debug("<SnapshotLoader>", e.toString());
			if (locked) {
				TLog.verbose("<SnapshotLoader>", "info_cache.release()");
				AppConfig.infoCacheLock.release();
			}
			// The original exception is only logged; callers see a FileException that names the
			// media path.
			throw new FileException("at saveInfo for " + info.path);
		} finally {
			//finally
			{
				// Both branches run the same recovery steps; the only difference is that the
				// output stream is closed first when it was opened.
				if (s_dos != null) {
					try {
						s_dos.close();
					} catch (IOException e) {
						TLog.debug("<SnapshotLoader>", e.toString());
					}
					
					//finally
					{
						try {
							// Recovery: when no info file exists now, the write or the swap failed
							// after info was moved aside, so old_info is renamed back to keep the
							// previous record.
							if (cur_info_file.isFile() == false) {
								if (old_info_file != null) {
									if (old_info_file.isFile()) {
										if (old_info_file.renameTo(cur_info_file)) {
											TLog.verbose("<SnapshotLoader>", old_info_file.getName() + " rename to " + cur_info_file.getName() + " OK");
										} else {
											TLog.debug("<SnapshotLoader>", old_info_file.getName() + " rename to " + cur_info_file.getName() + " failed");
										}
									} 
								}
							}
							// old_info and new_info are temporary and are deleted here. A failed
							// delete is only logged; the next save deletes a stale old_info before
							// reusing the name, and it truncates new_info when it opens it.
							if (old_info_file != null) {
								if (old_info_file.isFile()) {
									if (old_info_file.delete()) {
										TLog.verbose("<SnapshotLoader>", "delete " + old_info_file.getName() + " OK");
									} else {
										TLog.debug("<SnapshotLoader>", "delete " + old_info_file.getName() + " failed");
									}
								}
							} 
							if (new_info_file != null) {
								if (new_info_file.isFile()) {
									if (new_info_file.delete()) {
										TLog.verbose("<SnapshotLoader>", "delete " + new_info_file.getName() + " OK");
									} else {
										TLog.debug("<SnapshotLoader>", "delete " + new_info_file.getName() + " failed");
									}
								}
							}
						} catch (Exception e) {
							// Cleanup errors are swallowed so that they cannot replace the
							// FileException from the catch block or turn a successful save into a
							// failure.
							TLog.debug("<SnapshotLoader>", e.toString());
						}
					}
				} else {
					//finally
					{
						// This branch is reached only when the stream was never opened, for
						// example when FileOutputStream failed or acquiring the lock threw. The
						// steps match the branch above.
						try {
							if (cur_info_file.isFile() == false) {
								if (old_info_file != null) {
									if (old_info_file.isFile()) {
										if (old_info_file.renameTo(cur_info_file)) {
											TLog.verbose("<SnapshotLoader>", old_info_file.getName() + " rename to " + cur_info_file.getName() + " OK");
										} else {
											TLog.debug("<SnapshotLoader>", old_info_file.getName() + " rename to " + cur_info_file.getName() + " failed");
										}
									} 
								}
							}
							if (old_info_file != null) {
								if (old_info_file.isFile()) {
									if (old_info_file.delete()) {
										TLog.verbose("<SnapshotLoader>", "delete " + old_info_file.getName() + " OK");
									} else {
										TLog.debug("<SnapshotLoader>", "delete " + old_info_file.getName() + " failed");
									}
								}
							} 
							if (new_info_file != null) {
								if (new_info_file.isFile()) {
									if (new_info_file.delete()) {
										TLog.verbose("<SnapshotLoader>", "delete " + new_info_file.getName() + " OK");
									} else {
										TLog.debug("<SnapshotLoader>", "delete " + new_info_file.getName() + " failed");
									}
								}
							}
						} catch (Exception e) {
							TLog.debug("<SnapshotLoader>", e.toString());
						}
					}
				}
			}
		}
	}
	
	/**
	 * Stores info.thumbnail as a versioned, compressed image in thumb<hash>. It uses the same
	 * move-aside, write, swap and recover steps as saveInfo, but under thumbCacheLock. The
	 * temporary old_thumb and new_thumb files live in .snapshot while the final file lives in
	 * .thumbnail.
	 */
	public static void saveThumbnail(final SnapshotInfo info) throws NoSdCardException2, FileException {
		if(!DeviceCompat.isExternalMounted()) {
			//Sdcard not exist
			throw new NoSdCardException2();
		}
		
		final File mountPath = DeviceCompat.getBestStorageDir();
		
		if (mountPath == null || !mountPath.isDirectory()) {
			//Sdcard not exist
			throw new NoSdCardException2();
		}
		
		File new_thumb_file = null;
		File old_thumb_file = null;
		File cur_thumb_file = null;
		DataOutputStream s_dos = null;
		boolean locked = false;
		try {
			cur_thumb_file = new File(mountPath.getAbsolutePath() + "/.tplayer");
			if (!cur_thumb_file.isDirectory()) {
				cur_thumb_file.mkdirs();
			}
			
			cur_thumb_file = new File(mountPath.getAbsolutePath() + "/.tplayer/.snapshot");
			if (!cur_thumb_file.isDirectory()) {
				cur_thumb_file.mkdirs();
			}
			
			// All three folders are created even when there is no thumbnail to save.
			cur_thumb_file = new File(mountPath.getAbsolutePath() + "/.tplayer/.thumbnail");
			if (!cur_thumb_file.isDirectory()) {
				cur_thumb_file.mkdirs();
			}
			
			// With a null thumbnail nothing is locked or written, and the method returns normally.
			// s_dos stays null, cur_thumb_file still points at the .thumbnail folder, which is not
			// a file, and the old and new files are still null, so the finally block does nothing.
			if (info.thumbnail != null) {
				cur_thumb_file = new File(mountPath.getAbsolutePath() + "/.tplayer/.thumbnail/thumb" + info.path.hashCode());
				//create block
				{
					//if an old thumb file exist,
					//we must delete the old thumb file
					//before save current thumb file
					TLog.verbose("<SnapshotLoader>", "thumb_cache.acquire()");
					AppConfig.thumbCacheLock.acquire();
					locked = true;
					
					TLog.verbose("<SnapshotLoader>", "save thumb"+info.path.hashCode()+" for " + info.path);
					if (cur_thumb_file.isFile()) {
						old_thumb_file = new File(mountPath.getAbsolutePath() + "/.tplayer/.snapshot/old_thumb" + info.path.hashCode());
						boolean canRemove = true;
						if (old_thumb_file.isFile()) {
							if (old_thumb_file.delete()) {
								TLog.verbose("<SnapshotLoader>", old_thumb_file.getName() + " found, delete OK");
							} else {
								TLog.debug("<SnapshotLoader>", old_thumb_file.getName() + " found, but fail to delete");
								canRemove = false;
							}
						}
						if (canRemove) {
							if (cur_thumb_file.renameTo(old_thumb_file)) {
								TLog.verbose("<SnapshotLoader>", "rename " + cur_thumb_file.getName() + " to " + old_thumb_file.getName() + " OK");
							} else {
								TLog.debug("<SnapshotLoader>", "rename " + cur_thumb_file.getName() + " to " + old_thumb_file.getName() + " failed");
							}
						}
					}
					
					//create new thumb file
					new_thumb_file = new File(mountPath.getAbsolutePath() + "/.tplayer/.snapshot/new_thumb" + info.path.hashCode());
					// File layout that loadThumbnail reads back: an int version of 1, an int byte
					// count, then the encoded image bytes. Any other version is rejected on load.
					s_dos = new DataOutputStream(new FileOutputStream(new_thumb_file));
					
					//version number
					s_dos.writeInt(1);
					
					// The image is encoded into memory first so that its length can be written
					// ahead of the bytes. JPEG at quality 75 is tried first; if compress reports
					// failure, PNG is used, where the quality argument has no effect because PNG
					// is lossless.
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					//high-compress and save bitmap
					if (!info.thumbnail.compress(Bitmap.CompressFormat.JPEG, 75, bos)) {
						//JPEG failed, fall back to lossless PNG
						info.thumbnail.compress(Bitmap.CompressFormat.PNG, 100, bos);
					}

					byte[] data_array = bos.toByteArray();
					s_dos.writeInt(data_array.length);	//length of bitmap data
					// A zero length still writes the length field, giving an 8-byte file, and
					// loadThumbnail then leaves info.thumbnail unchanged.
					if (data_array.length > 0) {
						s_dos.write(data_array);		//save bitmap
					}
					TLog.verbose("<SnapshotLoader>", "write to new file OK");
					
					
					//delete the current thumb file
					boolean canRemove = true;
					// As in saveInfo, this delete only matters when the earlier move to old_thumb
					// failed or was skipped.
					if (cur_thumb_file.isFile()) {
						if (cur_thumb_file.delete()) {
							TLog.verbose("<SnapshotLoader>", cur_thumb_file.getName() + " found, delete OK");
						} else {
							TLog.debug("<SnapshotLoader>", cur_thumb_file.getName() + " found, but fail to delete");
							canRemove = false;
						}
					}
					//rename the new thumb file to the final thumb file
					if (canRemove) {
						// This rename also moves the file from the .snapshot folder into the
						// .thumbnail folder. If it fails, the finally block restores old_thumb
						// when there is one and deletes new_thumb.
						if (new_thumb_file.renameTo(cur_thumb_file)) {
							TLog.verbose("<SnapshotLoader>", "rename " + new_thumb_file.getName() + " to " + cur_thumb_file.getName() + " OK");
						} else {
							TLog.debug("<SnapshotLoader>", "rename " + new_thumb_file.getName() + " to " + cur_thumb_file.getName() + " failed");
						}
					}
					
					TLog.verbose("<SnapshotLoader>", "thumb_cache.release()");
					AppConfig.thumbCacheLock.release();
					
					// position only picks the log text here; it does not change what is stored.
					if (info.position == 1) {
						TLog.verbose("<SnapshotLoader>", cur_thumb_file.getName() + "(from Android) saved");
					} else {
						TLog.verbose("<SnapshotLoader>", cur_thumb_file.getName() + "(from Ffmpeg) saved");
					}
				}
			}
		} catch(Exception e) {
			if (locked) {
				TLog.verbose("<SnapshotLoader>", "thumb_cache.release()");
				AppConfig.thumbCacheLock.release();
			}
			TLog.debug("<SnapshotLoader>", e.toString());
			throw new FileException("at saveThumbnail for " + info.path);
		} finally {
			//finally
			{
				if (s_dos != null) {
					try {
						s_dos.close();
					} catch (IOException e) {
						TLog.debug("<SnapshotLoader>", e.toString());
					}
					
					//finally
					{
						try {
							// Same recovery as in saveInfo: put old_thumb back as thumb when the
							// final file is missing, then remove both temporaries.
							if (cur_thumb_file.isFile() == false) {
								if (old_thumb_file != null) {
									if (old_thumb_file.isFile()) {
										if (old_thumb_file.renameTo(cur_thumb_file)) {
											TLog.verbose("<SnapshotLoader>", old_thumb_file.getName() + " rename to " + cur_thumb_file.getName() + " OK");
										} else {
											TLog.debug("<SnapshotLoader>", old_thumb_file.getName() + " rename to " + cur_thumb_file.getName() + " failed");
										}
									} 
								}
							}
							if (old_thumb_file != null) {
								if (old_thumb_file.isFile()) {
									if (old_thumb_file.delete()) {
										TLog.verbose("<SnapshotLoader>", "delete " + old_thumb_file.getName() + " OK");
									} else {
										TLog.debug("<SnapshotLoader>", "delete " + old_thumb_file.getName() + " failed");
									}
								}
							} 
							if (new_thumb_file != null) {
								if (new_thumb_file.isFile()) {
									if (new_thumb_file.delete()) {
										TLog.verbose("<SnapshotLoader>", "delete " + new_thumb_file.getName() + " OK");
									} else {
										TLog.debug("<SnapshotLoader>", "delete " + new_thumb_file.getName() + " failed");
									}
								}
							}
						} catch (Exception e) {
							TLog.debug("<SnapshotLoader>", e.toString());
						}
					}
				} else {
					//finally
					{
						try {
							// Reached when no stream was opened, either because the thumbnail was
							// null or because something failed before or while opening new_thumb.
							// The steps match the branch above.
							if (cur_thumb_file.isFile() == false) {
								if (old_thumb_file != null) {
									if (old_thumb_file.isFile()) {
										if (old_thumb_file.renameTo(cur_thumb_file)) {
											TLog.verbose("<SnapshotLoader>", old_thumb_file.getName() + " rename to " + cur_thumb_file.getName() + " OK");
										} else {
											TLog.debug("<SnapshotLoader>", old_thumb_file.getName() + " rename to " + cur_thumb_file.getName() + " failed");
										}
									} 
								}
							}
							if (old_thumb_file != null) {
								if (old_thumb_file.isFile()) {
									if (old_thumb_file.delete()) {
										TLog.verbose("<SnapshotLoader>", "delete " + old_thumb_file.getName() + " OK");
									} else {
										TLog.debug("<SnapshotLoader>", "delete " + old_thumb_file.getName() + " failed");
									}
								}
							} 
							if (new_thumb_file != null) {
								if (new_thumb_file.isFile()) {
									if (new_thumb_file.delete()) {
										TLog.verbose("<SnapshotLoader>", "delete " + new_thumb_file.getName() + " OK");
									} else {
										TLog.debug("<SnapshotLoader>", "delete " + new_thumb_file.getName() + " failed");
									}
								}
							}
						} catch (Exception e) {
							TLog.debug("<SnapshotLoader>", e.toString());
						}
					}
				}
			}
		}
	}
	
	/**
	 * Fills the given info in place through readFrom and returns the same object. A missing file,
	 * a failed fallback and any read error all surface as MessageException.
	 */
	public static SnapshotInfo loadInfo(SnapshotInfo info) throws MessageException, NoSdCardException2 {
		if(DeviceCompat.isExternalMounted() == false) {
			//Sdcard not exist
			throw new NoSdCardException2();
		}
		
		File path = null;
		File file = null;
		DataInputStream s_dis = null;
		FileInputStream file_inputStream = null;
		boolean locked = false;
		path = DeviceCompat.getBestStorageDir();
		if (path == null || !path.isDirectory()) {
			//another fail status
			throw new NoSdCardException2();
		}

		// Uses the same naming scheme as saveInfo, so the lookup finds the file only with the same
		// path string and storage directory that were used when saving.
		file = new File(path.getAbsolutePath() + "/.tplayer/.snapshot/info" + info.path.hashCode());

		try {
			TLog.verbose("<SnapshotLoader>", "load Info"+info.path.hashCode()+" for " + info.path);

			//create block
			{
				boolean isFinded = true;
				// A missing info file with an old_info beside it is what a save leaves when it
				// moved info aside but did not finish. old_info is renamed back to info so that it
				// is read instead; this rename happens before the lock is taken.
				if (file.isFile() == false) {
					isFinded = false;
					TLog.debug("<SnapshotLoader>", file.getName()  + " not found");
					File new_path = new File(path.getAbsolutePath() + "/.tplayer/.snapshot/old_info" + info.path.hashCode());
					if (new_path.isFile()) {
						TLog.verbose("<SnapshotLoader>", new_path.getName() + " found");
						if (new_path.renameTo(file)) {
							TLog.debug("<SnapshotLoader>", "rename" + new_path.getName() + " to " + file.getName() + " OK");
							isFinded = true;
						} else {
							TLog.debug("<SnapshotLoader>", "rename" + new_path.getName() + " to " + file.getName() + " failed");
						}
					} else {
						TLog.debug("<SnapshotLoader>", new_path.getName()  + " not found");
					}
				}
				
				// This exception is caught below and replaced by another MessageException with the
				// same message.
				if (isFinded == false) {
					throw new MessageException("at loadInfo for " + info.path);
				}
				
				TLog.verbose("<SnapshotLoader>", "info_cache.acquire()");
				AppConfig.infoCacheLock.acquire();
				locked = true;
				// The read runs while infoCacheLock is held, the same lock that saveInfo holds
				// while it swaps these files.
				file_inputStream = new FileInputStream(file.getAbsolutePath());
				s_dis = new DataInputStream(file_inputStream);
				
				info.readFrom(s_dis);
				TLog.verbose("<SnapshotLoader>", "info_cache.release()");
				// locked is cleared before the release, so if release itself throws, the catch
				// does not release the lock a second time.
				locked = false;
				AppConfig.infoCacheLock.release();
			}
		} catch (Exception e) {
			// Released only when held: a missing file throws before the acquire.
			if (locked) {
				TLog.verbose("<SnapshotLoader>", "info_cache.release()");
				AppConfig.infoCacheLock.release();
			}
			TLog.debug("<SnapshotLoader>", e.toString());
			throw new MessageException("at loadInfo for " + info.path);
		} finally {
			//finally
			{
				// s_dis wraps file_inputStream, so closing it also closes the file; the separate
				// close below then has no further effect, which FileInputStream allows.
				if (s_dis != null) {
					try {
						s_dis.close();
					} catch (IOException e) {
						TLog.debug("<SnapshotLoader>", e.toString());
					}
				}
				if (file_inputStream != null) {
					try {
						file_inputStream.close();
					} catch (IOException e) {
						TLog.debug("<SnapshotLoader>", e.toString());
					}
				}
			}
		}
		return info;
	}
	
	/**
	 * Reads the versioned thumbnail written by saveThumbnail and decodes it into info.thumbnail,
	 * returning the same object. Missing files, a version other than 1 and read errors all end as
	 * MessageException.
	 */
	public static SnapshotInfo loadThumbnail(SnapshotInfo info) throws MessageException, NoSdCardException2 {
		if(DeviceCompat.isExternalMounted() == false) {
			//Sdcard not exist
			throw new NoSdCardException2();
		}
		
		File path = null;
		File file = null;
		DataInputStream s_dis = null;
		FileInputStream file_inputStream = null;
		boolean locked = false;
		path = DeviceCompat.getBestStorageDir();
		if (path == null || !path.isDirectory()) {
			//another fail status
			throw new NoSdCardException2();
		}

		file = new File(path.getAbsolutePath() + "/.tplayer/.thumbnail/thumb" + info.path.hashCode());

		try {
			TLog.verbose("<SnapshotLoader>", "load thumb"+info.path.hashCode()+" for " + info.path);
			//read+input+release block
			{
				boolean isFinded = true;
				// As in loadInfo, a leftover old copy is renamed into place when the final file is
				// missing; here the old copy is looked for in the .snapshot folder.
				if (file.isFile() == false) {
					isFinded = false;
					TLog.debug("<SnapshotLoader>", file.getName()  + " not found");
					// On load, the fallback is looked for as old_thumb inside the .snapshot
					// folder, where saveThumbnail moves it.
					File new_path = new File(path.getAbsolutePath() + "/.tplayer/.snapshot/old_thumb" + info.path.hashCode());
					if (new_path.isFile()) {
						TLog.verbose("<SnapshotLoader>", new_path.getName() + " found");
						if (new_path.renameTo(file)) {
							TLog.debug("<SnapshotLoader>", "rename" + new_path.getName() + " to " + file.getName() + " OK");
							isFinded = true;
						} else {
							TLog.debug("<SnapshotLoader>", "rename" + new_path.getName() + " to " + file.getName() + " failed");
						}
					} else {
						TLog.debug("<SnapshotLoader>", new_path.getName()  + " not found");
					}
				}
				
				if (isFinded == false) {
					throw new MessageException("at loadThumbnail for " + info.path);
				}
				
				TLog.verbose("<SnapshotLoader>", "thumb_cache.acquire()");
				AppConfig.thumbCacheLock.acquire();
				locked = true;
				file_inputStream = new FileInputStream(file.getAbsolutePath());
				s_dis = new DataInputStream(file_inputStream);
				
				//read version
				int version = s_dis.readInt();
				// VersionMismatchException is caught below like any other failure, so callers only
				// see MessageException. The lock is released there because locked is already true.
				if (version != 1) {
					throw new VersionMismatchException(info);
				}
				
				int length_data = s_dis.readInt();
				// A zero or negative length skips decoding and leaves info.thumbnail as the caller
				// passed it.
				if (length_data > 0) {
					byte[] data_array = new byte[length_data];
					// Decoding runs only when this single read reports more than zero bytes, and
					// it is always given the whole array.
					if (s_dis.read(data_array) > 0) {
						BitmapFactory.Options opts = new BitmapFactory.Options();
						// RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888, so a 160x90
						// thumbnail takes 28,800 bytes instead of 57,600, at the cost of alpha and
						// some colour depth.
						opts.inPreferredConfig = Bitmap.Config.RGB_565;
						// inPurgeable and inInputShareable let older Android releases drop the
						// decoded pixels under memory pressure and decode them again from the
						// shared input array; newer releases ignore these flags.
						opts.inPurgeable = true;
						opts.inInputShareable = true;
						// decodeByteArray returns null for bytes it cannot decode, and that null
						// replaces any thumbnail already set on info.
						info.thumbnail = BitmapFactory.decodeByteArray(data_array, 0, data_array.length, opts);
					}
				}
				
				Bitmap bm = info.thumbnail;
				
				TLog.verbose("<SnapshotLoader>", "thumb_cache.release()");
				// As in loadInfo, locked is cleared before the release so that the catch does not
				// release the lock a second time.
				locked = false;
				AppConfig.thumbCacheLock.release();
			}
		} catch (Exception e) {
			// Released only when held: a missing file throws before the acquire.
			if (locked) {
				TLog.verbose("<SnapshotLoader>", "thumb_cache.release()");
				AppConfig.thumbCacheLock.release();
			}
			TLog.debug("<SnapshotLoader>", e.toString());
			throw new MessageException("at loadThumbnail for " + info.path);
		} finally {
			//finally
			{
				if (s_dis != null) {
					try {
						s_dis.close();
					} catch (IOException e) {
						TLog.debug("<SnapshotLoader>", e.toString());
					}
				}
				if (file_inputStream != null) {
					try {
						file_inputStream.close();
					} catch (IOException e) {
						TLog.debug("<SnapshotLoader>", e.toString());
					}
				}
			}
		}
		return info;
	}
	
	
}
