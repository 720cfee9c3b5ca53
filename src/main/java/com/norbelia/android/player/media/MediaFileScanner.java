/*
 * Queues either one file or a batch of paths for the Android media scanner and connects when
 * needed. The connection client reads the queued fields once connected, scans each entry, clears
 * them, and disconnects after the last completion. Setting one queue field clears the other.
 */
package com.norbelia.android.player.media;

import android.content.Context;
import android.media.MediaScannerConnection;

import java.io.File;

/**
 * MediaScanner用于扫描媒体文件的MediaStore数据库<br>
 * 本类是MediaScanner的封装，简化用法
 * */
public final class MediaFileScanner {
	/**用于扫描媒体文件的MediaScanner客户端*/
	MediaScannerConnection scanner = null;
	/**扫描客户端的实现*/
	private MediaScannerClient clientListener = null;
	/**待扫描的文件*/
	String pendingFile = null;
	/**待扫描的文件集*/
	String [] pendingFiles = null;
	
	/**构造函数*/
	public MediaFileScanner(Context context) {
		// 建立扫描客户端
		if (clientListener == null) {
			clientListener = new MediaScannerClient(this, context);
		}

		// 建立扫描客户端连接
		if (scanner == null) {
			scanner = new MediaScannerConnection(context, clientListener);
		}
	}

	/** 将参数中指定的文件添加到MediaStore数据库 */
	public final void scanFile(File f) {
		if (f != null && f.isFile()) {// MediaScanner无法添加目录
			// 开始扫描
			pendingFile = f.getAbsolutePath();
			pendingFiles = null;
			// When already connected, the path is scanned at once with no MIME type. Otherwise
			// connect() runs, and the connected callback scans it.
			if (scanner.isConnected()) {
				scanner.scanFile(pendingFile, null);
			} else {
				scanner.connect();
			}
		}
	}
	
	
	/** 将参数中指定的文件集添加到MediaStore数据库 */
	public final void scanFiles(File[] fs) {
		if(fs == null || fs.length <= 0) {
			return;
		}
		
		//建立参数集
		String [] params = new String [fs.length];
		int cnt = 0;
		for(File f : fs) {
			if(f != null) {
				// Null entries are skipped, so the non-null paths pack to the front. For example,
				// [a, null, b] gives cnt 2 and params [a, b, null], which is then trimmed.
				params[cnt] = f.getAbsolutePath();
				cnt++;
			}
		}
		
		//开始扫描
		if(cnt == fs.length) {
			scanPaths(params);
		}
		else if(cnt > 0 && cnt < fs.length) {
			String [] trim = new String[cnt];
			for(int ii=0; ii<cnt; ii++) {
				trim[ii] = params[ii];
			}
			
			scanPaths(trim);
		}
	}
	
	/**由参数paths指定的文件/目录集扫描MediaStore数据库*/
	private void scanPaths(String [] paths) {
		pendingFile = null;
		pendingFiles = paths;
		
		// 开始扫描
		scanner.connect();
	}
}
