/*
 * Keeps a play history in memory, saves it to disk, restores it from disk, and reports progress to
 * an Android Handler. The records live in two places: a HistoryList that holds them in order and a
 * ConcurrentHashMap keyed by path. Only records present in the map are visible to getHistoryList
 * and getLatestRecord. serialize and deserialize copy the list to and from disk while holding
 * AppConfig.historyRecordSemaphore. Results are reported as message codes from 902 to 913. The
 * buffers must exist before updateRecord has any effect, so call deserialize or initBuffer first.
 */
package com.norbelia.android.player.index;

import android.os.Handler;
import android.os.Message;

import com.norbelia.android.player.cache.AppConfig;
import com.norbelia.android.player.media.FileInfo;
import com.norbelia.android.player.media.TLog;
import com.norbelia.android.player.media.UrlUtil;
import com.norbelia.android.player.model.MediaModel;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 播放历史管理
 */
public class HistoryManager {
	
	private static final String TAG = "<History>";
	
	/**
	 * LOADER_TAG labels the file-level steps in purge and serialize; TAG labels everything else.
	 */
	private static final String LOADER_TAG = "<HistoryLoader>";

	/**
	 * Shared instance returned by getInstance; it is separate from onlineHistoryMe.
	 */
	private static HistoryManager me = null;
	
	private Handler handler;
	
	/**
	 * Ordered record store that serialize writes out; it may still hold records that deserialize
	 * kept out of historyMap.
	 */
	private HistoryList historyList = null;
	
	/**
	 * Progress marker: 1 while records are edited or read, 2 when idle, 4 during serialize or
	 * deserialize, 5 inside initBuffer, 0 after a failed load or save.
	 */
	private int state = 5;
	/**
	 * 播放历史列表
	 */
	private ConcurrentHashMap historyMap = null;
	
	/**
	 * HistoryManager的创建时间
	 */
	public long startTime = System.currentTimeMillis();
	
	/**
	 * 播放历史过期时间，单位为 Day，默认值为1
	 */
	public long expiryDays = 1L;
	/**
	 * 存储播放历史的文件
	 */
	public File historyFile = null;
	/**
	 * 备份播放历史的文件
	 */
	public File backupFile = null;
	/**
	 * 临时文件
	 */
	public File tempFile = null;
	
	/**
	 * 返回本地播放历史管理类的单例
	 * @return HistoryManager
	 */
	public static HistoryManager getInstance() {
		
		// Creates a LocalHistory on the first call and returns that same object on every later
		// call.
		if(me == null) {
			me = new LocalHistory();
		}
		
		return me;
	}
	
	/**
	 * Turns one stored record into a MediaModel and reads the file name and size from the file
	 * system.
	 */
	private static MediaModel toMediaItem(final HistoryRecord record) {
		
		TLog.debug(TAG, "HistoryRecord2MM()");
		final MediaModel item = new MediaModel();
		final File file = new File(record.path);
		
		String filePath = null;
		try {
			// The canonical path resolves links and relative parts; if that throws, the absolute
			// path is used instead so the model still gets a path.
			filePath = file.getCanonicalPath();
		} catch(final IOException ioe) {
			TLog.error(TAG, ioe.toString());
			filePath = file.getAbsolutePath();
		}
		
		// The path hash is stored through setType, so the same file always gets the same value for
		// a given AppConfig.URL_HASH_SEED.
		final int fid = UrlUtil.getUrlHash(filePath, AppConfig.URL_HASH_SEED);
		item.setType(fid);
		TLog.debug(TAG, "Record2MM()/setId("+fid+") for "+filePath);
		item.setPath(filePath);
		item.setFileName(file.getName());
		item.setStartTime(record.timestamp);
		// The position is narrowed to int, and the duration passes through an int cast before it
		// is widened to long for setTotal.
		item.setDownloaded((int) record.position);
		item.setTotal((long) ((int) record.duration));
		item.setSize(file.length());
		
		return item;
	}
	/**
     * 判断消息码是否在区间 [900, 999] 内
     * @param code
     * @return
     */
    public static boolean isErrorCode(final int code) {
    	
        // Every status code this class sends (902–906, 912 and 913) falls in this range, so all of
        // them count as error codes here.
        return ( code >= 900 && code <= 999 );
    }

    public static HistoryManager onlineHistoryMe = null;
    
    /**
     * Creates an OnlineHistory on the first call; it is a separate instance from the one
     * getInstance returns.
     */
    public static HistoryManager getAltInstance() {
		if (onlineHistoryMe == null) {
			onlineHistoryMe = new OnlineHistory();
		}
		return onlineHistoryMe;
	}
    
    /**
     * Does nothing until init has supplied a Handler; only what carries information, and arg1,
     * arg2 and obj are left empty.
     */
    private void sendStatus(int what) {
		if(handler != null) {
			Message msg = Message.obtain();
			msg.what = what;
			msg.arg1 = 0;
			msg.arg2 = 0;
			msg.obj = null;
			
			handler.sendMessage(msg);
		}
	}
    
    /**
     * 初始化播放历史管理工具
     * @param handler 接收状态消息的Handler
     */
    public final void init(Handler handler) {
    	
    	TLog.info(TAG, "init()......");
    	// Only stores the Handler; it neither loads nor allocates the buffers.
    	this.handler = handler;
    }
	
    /**
     * 删除一条播放记录
     * @param path
     */
    public final synchronized void removeRecord(String path) {
    	
    	// A null path returns at once without touching state. Otherwise the map entry and every
    	// list record with this path are removed.
    	if(path == null)
    		return;
    	
    	TLog.debug(TAG, "delete()......"+ path);
    	this.state = 1;
    	
    	//不为空就删除
    	if(historyMap != null)
    	{
	    	if( historyMap.get(path) != null ) {
	    		historyMap.remove(path);
	    	}
    	}
    	
    	// The cast requires getRecords to return an ArrayList. Removing through the iterator
    	// avoids the error that removing from the list inside a for-each loop would raise.
    	if( historyList != null && historyList.getRecords() != null ) {
    		ArrayList<HistoryRecord> records = (ArrayList<HistoryRecord>) historyList.getRecords();
    		for(final Iterator<HistoryRecord> it =  records.iterator();
    				it.hasNext(); ) {
    			final HistoryRecord record = it.next();
    			if( path.equals(record.path) ) {
    				it.remove();
    			}
    		}
    	}
    	
    	this.state = 2;
    }
    
    /**
     * 更新一条播放记录
     * @param path
     * @param duration
     * @param position
     * @param stamp
     */
    public final synchronized void updateRecord(String path, long duration, long position, long stamp) {
    	
    	// Adds a record for a new path or overwrites the fields of the existing one, so a path
    	// never gets a second record through this method.
    	TLog.debug(TAG, "update()......");
    	this.state = 1;
    	
    	// If the buffers were never created, the update is only logged and is lost.
    	if( historyMap != null && historyList != null  ) {
//    		路径：<---->记录
    		HistoryRecord item = (HistoryRecord) historyMap.get(path);
    		
//    		没有播放历史时添加播放记录
    		if( item == null ) {
    			
    			// The new record goes into both stores, so it shows up at once in getHistoryList.
    			item = new HistoryRecord(path, duration, position, stamp);
    			historyList.getRecords().add(item);
    			historyMap.put(path, item);
    			TLog.debug(	TAG, "update() New item: "+item);
    				
    		} else {
    			
//    			有播放历史记录就直接更新
    			item.path = path;
    			// The object is shared between the map and the list, so updating it in place also
    			// changes the list entry.
    			item.duration = duration;
    			item.position = position;
    			item.timestamp = stamp;
    			TLog.debug(TAG, "update() legacy item: "+item);
    		}
    	} else {
    		TLog.warn(TAG, "update() failed! "
    								+"historyMap or historyData is null: "+path);
    	}
    	
    	this.state = 2;
    }
    
    public final synchronized void renameRecord(String path, String oldPath) {
    	
    	// Null or empty paths leave the history unchanged.
    	if( path == null || oldPath == null 
    			|| path.length() == 0 || oldPath.length() == 0 ) {
    		return;
    	}
    	
    	TLog.debug(TAG, "rename() to "+path+" from "+oldPath);
    	
    	this.state = 1;
    	
    	HistoryRecord item = null;
    	
    	if( historyList != null && historyList.getRecords() != null ) {
    		ArrayList<HistoryRecord> records = (ArrayList<HistoryRecord>) historyList.getRecords();
    		// Every list record with oldPath is renamed; item ends up holding the last match.
    		for( final HistoryRecord record: records ) {
    			if( oldPath.equals(record.path) ) {
    				record.path = path;
    				item = record;
    			}
    		}
 
    	}
    	
    	// The map entry moves to the new key only if oldPath was in the map and some list record
    	// matched. For example, renaming a/x to b/x when only the map holds a/x removes it from
    	// the map without adding b/x.
    	if( historyMap != null ) {
    		HistoryRecord oldItem = (HistoryRecord) historyMap.get(oldPath);
    		if( oldItem != null ) {
    			oldItem.path = path;
    			historyMap.remove(oldPath);
    			if(item != null) {
    				historyMap.put(path, item);
    			}
    		}
    	}
    	
    	this.state = 2;
    }
    
    /**
     * 获取播放历史文件
     * @return File
     */
    public final File getHistoryFile() {
    	return historyFile;
    }
    
    /**
     * 获取备份文件
     * @return
     * File
     */
    public final File getBackupFile() {
    	return backupFile;
    }
    
    /**
     * 初始化缓存区
     */
    public final void initBuffer() {
    	
    	// Empties the existing buffers, or creates them if they are missing, so callers keep the
    	// same list and map objects.
    	this.state = 5;
    	
    	TLog.info(TAG, "initBuffer()......");
    	if( historyList != null ) {
    		historyList.clear();
    	} else {
    		historyList = new HistoryList();
    	}
    	
    	if( historyMap != null ) {
    		historyMap.clear();
    	} else {
    		historyMap = new ConcurrentHashMap();
    	}
    	
    	this.state = 2;
    }
    
    /**
     * 删除播放历史、备份和临时文件
     */
    public final synchronized void purge() {
    	
    	// Deletes the history, backup and temp files while holding the shared semaphore, so it
    	// cannot run while a save or load is working on those files.
    	try {
    		TLog.debug(TAG, "history_record.acquire()");
	    	AppConfig.historyRecordSemaphore.acquire();
	    	
	    	if( this != null ) {
	    		TLog.verbose(LOADER_TAG, "purge()...");
	    		try {
	    			// Each file has its own try block, so a missing or null file only logs an
	    			// error and the next file is still tried.
	    			final File ff = historyFile;
	    			if( ff.isFile() ) {
	    				if( ff.delete() ) {
	    					TLog.verbose(LOADER_TAG, ff.getName()+" found, deleted OK");
	    				} else {
	    					TLog.warn(LOADER_TAG, ff.getName()+" found, but fail to delete");
	    				}
	    			}
	    		} catch(final Exception e) {
	    			TLog.error(LOADER_TAG, e.toString());
	    		}
	    		
	    		try {
	    			final File bf = backupFile;
	    			if( bf.isFile() ) {
	    				if( bf.delete() ) {
	    					TLog.verbose(LOADER_TAG, bf.getName()+" found, deleted OK");
	    				} else {
	    					TLog.warn(LOADER_TAG, bf.getName()+" found, but fail to delete");
	    				}
	    			}
	    		} catch(final Exception e) {
	    			TLog.error(LOADER_TAG, e.toString());
	    		}
	    		
	    		try {
	    			final File tf = tempFile;
	    			if( tf.isFile() ) {
	    				if( tf.delete() ) {
	    					TLog.verbose(LOADER_TAG, tf.getName()+" found, deleted OK");
	    				} else {
	    					TLog.warn(LOADER_TAG, tf.getName()+" found, but fail to delete");
	    				}
	    			}
	    		} catch(final Exception e) {
	    			TLog.error(LOADER_TAG, e.toString());
	    		}
	    	}
	    	
	    	TLog.debug(TAG, "purge() OK! ");
	    	TLog.debug(TAG, "history_record.release()");
	    	AppConfig.historyRecordSemaphore.release();
	    	// The permit is released before 912 is sent.
	    	this.sendStatus(912);
    	} catch (final InterruptedException ie) {
    		// An interrupt during acquire means no permit was taken, so nothing is released; the
    		// interrupt flag is restored and 913 is sent.
    		Thread.currentThread().interrupt();
    		TLog.error(TAG, ie.toString());
    		this.sendStatus(913);
    	} catch (final Exception e) {
    		TLog.debug(TAG, "history_record.release()");
    		AppConfig.historyRecordSemaphore.release();
    		TLog.error(TAG, e.toString());
    		this.sendStatus(913);
    	}
    	
    }
    
    /**
     * 序列化
     */
    public final synchronized void serialize() {
    	
    	// Saves in steps: move the current history file to the backup, write the list to the temp
    	// file, replace the history file with the temp file, then restore from the backup if
    	// needed and remove the leftover files.
    	TLog.info(TAG, "serialization()......");
    	
    	// Creates empty buffers first, so a save before any load writes an empty list rather than
    	// failing.
    	if( this.historyList == null || this.historyMap == null) {
    		this.initBuffer();
    	}
    	
    	this.state = 4;
    	
    	try {
	    	
    		TLog.debug(TAG, "history_record.acquire()");
			// The write waits for the same permit that purge and deserialize use.
			AppConfig.historyRecordSemaphore.acquire();
	    	
	    	final HistoryList ktable = this.historyList;
	    	if( this != null && ktable != null) {
	    		final File ff = historyFile;
	    		final File bf = backupFile;
	    		final File tf = tempFile;
	    		
	    		// 缺少文件或目录时不写入
	    		if( ff != null && bf != null && tf != null ) {
//    				创建目录
	    			final File parent = ff.getParentFile();
	    			// If any of the three files is null or the history file has no parent, nothing
	    			// is written, yet the method still reports 902.
	    			if( parent != null ) {
	    				if ( !parent.isDirectory() ) {
	    					parent.mkdirs();
	    				}
	    				
	    				DataOutputStream ds = null;
	    				try {
	    					// Any old backup is deleted first, because renameTo may fail when the
	    					// target already exists.
	    					if( ff.isFile() ) {
//    							先把原文件改名为备份文件
	    						boolean backup = false;
	    						if( !bf.isFile() ) {
	    							backup = true;
	    						} else {
	    							if( bf.delete() ) {
	    								TLog.verbose(LOADER_TAG, bf.getName()+" found, delete OK");
	    								backup = true;
	    							} else {
	    								TLog.warn(LOADER_TAG, bf.getName()+" found, but fail to delete");
	    							}
	    						}
	    						
	    						if( backup ) {
	    							if( ff.renameTo(bf) ) {
	    								TLog.verbose(LOADER_TAG, "rename "+ff.getName()+" to "+bf.getName()+" OK" );
	    							} else {
	    								TLog.warn(LOADER_TAG, "rename "+ff.getName()+" to "+bf.getName()+" Failed" );
	    							}
	    						}
	    					}
	    					
	    					// The list is written to the temp file first, so a failed write leaves
	    					// the old data in the backup.
	    					ds = new DataOutputStream(new FileOutputStream(tf));
	    					ktable.writeTo(ds);
	    					
	    					TLog.verbose(LOADER_TAG, "write to new file OK");
	    					
	    					// The temp file replaces the history file only if the old history file
	    					// is gone.
	    					boolean delete = true;
	    					if( ff.isFile() ) {
	    						if( ff.delete() ) {
	    							TLog.verbose(LOADER_TAG, ff.getName()+"found, delete OK");
	    						} else {
	    							TLog.warn(LOADER_TAG, ff.getName()+" found, but fail to delete");
	    							delete = false;
	    						}
	    					}
	    					
	    					if( delete ) {
	    						if( tf.renameTo(ff) ) {
	    							TLog.verbose(LOADER_TAG, "rename "+tf.getName()+" to "+ff.getName()+" OK" );
	    						} else {
	    							TLog.warn(LOADER_TAG, "rename "+tf.getName()+" to "+ff.getName()+" Failed" );
	    						}
	    					}
	    					
	    				} catch(final Exception e) {
	    					TLog.error(LOADER_TAG, e.toString());
	    					// Any write or rename exception becomes a SerializationException; the
	    					// finally block below still runs its cleanup before the outer catch
	    					// reports 903.
	    					throw new SerializationException();
	    				} finally {
	    					if(ds != null) {
	    						try {
	    							ds.close();
	    						} catch (final IOException ioe) {
	    							TLog.error(LOADER_TAG, ioe.toString());
	    						} finally {
	    							try {
	    								// If no history file exists after the steps above, the
	    								// backup is moved back into place. On success the backup
	    								// is then deleted, along with any temp file left behind.
	    								if( !ff.isFile() ) {
	    									if( bf != null ) {
	    										if( bf.isFile() ) {
	    											if( bf.renameTo(ff) ) {
	    												TLog.warn(LOADER_TAG, bf.getName()+" rename to "+ff.getName()+"OK");
	    											} else {
	    												TLog.error(LOADER_TAG, bf.getName()+" rename to "+ff.getName()+"Failed");
	    											}
	    										}
	    									}
	    								}
	    								if( bf != null ) {
	    									if( bf.isFile() ){
	    										if( bf.delete() ) {
	    											TLog.verbose(LOADER_TAG, "delete "+bf.getName()+" OK");
	    										} else {
	    											TLog.warn(LOADER_TAG, "delete "+bf.getName()+" Failed");
	    										}
	    									}
	    								}
	    								if( tf != null ) {
	    									if( tf.isFile() ) {
	    										if( tf.delete() ) {
	    											TLog.verbose(LOADER_TAG, "delete "+tf.getName()+" OK");
	    										} else {
	    											TLog.warn(LOADER_TAG, "delete "+tf.getName()+" Failed");
	    										}
	    									}
	    								}
	    							} catch (final Exception er) {
	    								TLog.error(LOADER_TAG, er.toString());
	    							}
	    						}
	    						
	    					} else {
	    						// Reached when the output stream was never opened; the same
	    						// restore and cleanup run.
	    						try {
	    							if( !ff.isFile() ) {
	    								if( bf != null ) {
	    									if( bf.isFile() ) {
	    										if( bf.renameTo(ff) ) {
	    											TLog.warn(LOADER_TAG, bf.getName()+" rename to "+ff.getName()+"OK");
	    										} else {
	    											TLog.error(LOADER_TAG, bf.getName()+" rename to "+ff.getName()+"Failed");
	    										}
	    									}
	    								}
	    							}
	    							if( bf != null ) {
	    								if( bf.isFile() ){
	    									if( bf.delete() ) {
	    										TLog.verbose(LOADER_TAG, "delete "+bf.getName()+" OK");
	    									} else {
	    										TLog.warn(LOADER_TAG, "delete "+bf.getName()+" Failed");
	    									}
	    								}
	    							}
	    							if( tf != null ) {
	    								if( tf.isFile() ) {
	    									if( tf.delete() ) {
	    										TLog.verbose(LOADER_TAG, "delete "+tf.getName()+" OK");
	    									} else {
	    										TLog.warn(LOADER_TAG, "delete "+tf.getName()+" Failed");
	    									}
	    								}
	    							}
	    						} catch (final Exception e) {
	    							TLog.error(LOADER_TAG, e.toString());
	    						}
	    					}
	    				}
	    			}
	    		}
	    	}
    		
    		// The success path sends 902 before releasing the permit.
    		this.state = 2;
    		//序列化成功
    		this.sendStatus(902);
    		TLog.debug(TAG,
        			"serialization() OK! totals="+
        	((this.historyList != null)? this.historyList.size() :0));
    		TLog.debug(TAG, "history_record.release()");
    		AppConfig.historyRecordSemaphore.release();
    	} catch (final SerializationException e) {
    		TLog.debug(TAG, "history_record.release()");
    		AppConfig.historyRecordSemaphore.release();
    		// A failed save sets state to 0, but the in-memory buffers stay as they are.
    		this.state = 0;
    		//序列化失败
    		this.sendStatus(903);
    		TLog.warn(TAG, "serialization() Failed! SerializingException "+e.toString());
    	} catch (final InterruptedException ie) {
    		// Interrupted while waiting, so no permit was taken and none is released; no status
    		// message is sent.
    		Thread.currentThread().interrupt();
    		TLog.error(TAG, ie.toString());
    	} catch (final Exception ec) {
    		TLog.debug(TAG, "history_record.release()");
    		AppConfig.historyRecordSemaphore.release();
    		TLog.error(TAG, ec.toString());
    	}
    }
    
    /**
     * 反序列化
     */
    public final synchronized void deserialize() {
    	
    	// Replaces both buffers with what HistoryLoader reads. Only records newer than expiryDays
    	// go into the map, but the list keeps all of them, so expired records are hidden yet saved
    	// again by the next serialize.
    	TLog.info(TAG, "deserialization()......");
    	this.state = 4;
    	
    	try {
    		// A fresh map is built and swapped in only after loading succeeds, so readers never
    		// see a half-filled map.
    		final ConcurrentHashMap mmap = new ConcurrentHashMap();
    		TLog.debug(TAG, "history_record.acquire()");
    		AppConfig.historyRecordSemaphore.acquire();
    		final HistoryList ktable = HistoryLoader.loadHistory(this);
    		
    		TLog.debug(TAG, "history_record.release()");
    		// The permit is released as soon as loading finishes; the filtering below needs no
    		// file access.
    		AppConfig.historyRecordSemaphore.release();
    		
     		if( ktable != null ) {
     			// 进过滤器后的播放历史列表
    			for(final HistoryRecord record : (ArrayList<HistoryRecord>) ktable.getRecords() ) {
    				// The age limit is expiryDays converted to milliseconds. With 1 day that is
    				// 86,400,000 ms, so a record stamped 25 hours ago (90,000,000 ms) is left out
    				// of the map.
    				if( (System.currentTimeMillis()-record.timestamp) < ((this.expiryDays*24*3600)*1000) ) {
    					mmap.put(record.path, record);
    				}
    			}
    		}
			
			this.state = 2;
			
			// If the loader returned null, historyList becomes null and the map is empty.
			this.historyList = ktable;
			this.historyMap = mmap;
			// 反序列化成功
			this.sendStatus(904);
    		TLog.debug(TAG,
        			"deserialization() OK! totals="+
        			((this.historyList != null)? this.historyList.size() :0));
    	
    	} catch (final FileNotFoundException e) {
    		// FileNotFoundException must be caught before IOException because it is a subclass of
    		// it. Both send 905 and reset to empty buffers.
    		TLog.debug(TAG, "history_record.release()");
    		AppConfig.historyRecordSemaphore.release();
    		this.state = 0;
    		//反序列化错误，无效配置文件
    		this.sendStatus(905);
    		TLog.warn(TAG, "deserialization() Failed! FileNotFoundException "+e.toString());
    		this.initBuffer();
    	} catch(final IOException e) {
    		TLog.debug(TAG, "history_record.release()");
    		AppConfig.historyRecordSemaphore.release();
    		this.state = 0;
    		//反序列化错误，无效配置文件
    		this.sendStatus(905);
    		TLog.warn(TAG, "deserialization() Failed! IOException "+e.toString());
    		this.initBuffer();
    	} catch(final HistoryVersionException e) {
    		
    		TLog.debug(TAG, "history_record.release()");
    		AppConfig.historyRecordSemaphore.release();
    		
    		// A history file in another format sends 906 and also resets to empty buffers.
    		this.state = 0;
    		//反序列化错误，错误版本配置文件
    		this.sendStatus(906);
    		TLog.warn(TAG, "deserialization() Failed! DifferentVersionException "+e.toString());
    		this.initBuffer();
    		
    		
    	} catch (final InterruptedException ie) {
    		// Interrupted before the permit was taken, so the buffers are not replaced and no
    		// status message is sent.
    		Thread.currentThread().interrupt();
    		TLog.error(TAG, "deserialization() Failed! "+ie.toString());
    	} catch (final Exception ec) {
    		TLog.debug(TAG, "history_record.release()");
    		AppConfig.historyRecordSemaphore.release();
    		TLog.error(TAG, "deserialization() Failed! "+ec.toString());
    	}
    }
    
    public final ConcurrentHashMap getHistoryMap() {
		return historyMap;
	}
    
    /**
     * 获取MediaModel列表
     * @return List<MediaModel>
     */
    public final List getHistoryList() {
    	
    	// Returns a new raw List of MediaModel built in list order, with one entry for each record
    	// whose path is still in the map.
    	TLog.debug(TAG, "getHistoryList()......");
    	final List list = new ArrayList();
    	this.state = 1;
    	if( historyMap != null && historyList!= null ) {
    		for( final HistoryRecord record : (ArrayList<HistoryRecord>) historyList.getRecords() ) {
//    			如果播放历史Map中有该条播放记录
    			if( historyMap.get(record.path) != null ) {
//    				就转为MediaModel
    				MediaModel model = HistoryManager.toMediaItem(record);
    				if( model != null ) {
    					list.add(model);
    				}
    				TLog.debug(TAG, "found: "+record.path);
    			}
    		}
    	} else {
    		// Missing buffers are created empty, so the result is an empty list and historyList is
    		// no longer null when it is logged below.
    		this.initBuffer();
    	}
    	
    	this.state = 2;
    	TLog.debug(TAG, "getHistoryList() result: "+list.size()+" / "+historyList.size());
    	
    	return list;
    }
    
    /**
     * 返回一条最晚播放的历史记录
     * @return HistoryRecord
     */
    public final HistoryRecord getLatestRecord() {
    	
    	// Picks the visible record with the largest timestamp; if missing buffers are found, they
    	// are created and the result is null.
    	TLog.debug(TAG, "getLatestRecord()......");
    	HistoryRecord res = null;
    	// Starting at Long.MIN_VALUE lets any timestamp win the first comparison.
    	long maxTime = Long.MIN_VALUE;
    	
    	this.state = 1;
    	if( historyMap != null && historyList != null ) {
    		ArrayList<HistoryRecord> records = (ArrayList<HistoryRecord>) historyList.getRecords();
    		for(final HistoryRecord record : records ) {
    			
    			if( historyMap.get(record.path) == null ) {
    				continue;
    			}
    			
    			// The test is strictly greater, so when two records share the top timestamp the
    			// one earlier in the list is kept.
    			if( record.timestamp > maxTime ) {
    				res = record;
    				maxTime = res.timestamp;
    			}
    		}
    	} else {
    		this.initBuffer();
    	}
    	
    	this.state = 2;
    	
    	// A null result means the map holds no records; it is logged as a warning.
    	if( res == null ) {
    		TLog.warn(TAG, "getLatestRecord() result: "+ ((HistoryRecord)res));
    	} else {
    		TLog.debug(TAG, "getLatestRecord() result: "+res.path+" "
    				+FileInfo.formatAge(System.currentTimeMillis() - res.timestamp));
    	}
    	
    	return res;
    }

}
