package com.norbelia.android.player.media;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import com.norbelia.android.player.app.media.Gallery;

/**
 * Connection client for MediaFileScanner: on connect it issues the owner's pending scan requests
 * and clears them.
 */
final class MediaScannerClient implements MediaScannerConnection.MediaScannerConnectionClient {
	final MediaFileScanner owner;
	Context context = null;
	/** Scans issued and not yet completed; the last completion disconnects and refreshes. */
	private int scansLeft = 0;
	
	/**构造函数*/
	public MediaScannerClient(MediaFileScanner o, Context c) {
		owner = o;
		context = c;
	}
	
	@Override
	public final void onMediaScannerConnected() {
		TLog.verbose("MediaScanner", "onMediaScannerConnected()...");
		synchronized (this) {
			scansLeft = (owner.pendingFile != null ? 1 : 0) + (owner.pendingFiles != null ? owner.pendingFiles.length : 0);
		}
		
		//单个文件扫描
		if(owner.pendingFile != null) {
			TLog.verbose("MediaScanner", "onMediaScannerConnected()/scan: " + owner.pendingFile);
			owner.scanner.scanFile(owner.pendingFile, FileInfo.getMimeType(owner.pendingFile));
		}
		
		//多个文件扫描
		if(owner.pendingFiles != null) {
			int cnt = 0;
			for(String s: owner.pendingFiles) {
				cnt++;
				TLog.verbose("MediaScanner", "onMediaScannerConnected()/scan file " + cnt + ": " + s);
				owner.scanner.scanFile(s, FileInfo.getMimeType(s));
			}
		}
		
		//清空资源，避免重复扫描
		owner.pendingFile = null;
		owner.pendingFiles = null;
	}

	@Override
	public final void onScanCompleted(String path, Uri uri) {
		// 扫描失败时uri为null
		TLog.verbose("MediaScanner", "onScanCompleted(" + path + ", " + uri + ")");
		synchronized (this) {
			if (--scansLeft > 0) {
				return;
			}
		}
		// The last completion callback closes the connection, so a later scanFile or scanFiles
		// call has to connect again.
		owner.scanner.disconnect();
		
		//刷新图库数据显示
		if(context instanceof Gallery) {
			TLog.verbose("MediaScanner", "onScanCompleted()/try refreshAction()");
			((Gallery)context).refreshAction();
		}
	}

}
