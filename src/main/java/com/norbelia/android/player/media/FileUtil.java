/*
 * Deletes or renames a media file, and for names ending in ".ts" also handles the companion files
 * "<name>.tmp" and "<name>.index". The companions are touched only after the main file succeeds,
 * and their results do not affect the returned value.
 */
package com.norbelia.android.player.media;

import java.io.File;

/**
 * FileUtil, 文件操作相关工具类
 */
public final class FileUtil {
	
	/**
	 * 删除文件
	 * 
	 * @param file
	 * @return 成功 true， 失败 false
	 */
	public static boolean deleteFile(File file) {
		boolean ok = false;

		// A null, missing or non-regular file, such as a directory, is reported as success without
		// deleting anything.
		if (null == file || !file.isFile()) {
			TLog.verbose("<FileUtil>", "delete " + (null == file ? "null" : file.getName())
					+ " ignored (not exists).");
			return true;
		}

		if (file.delete()) {
			TLog.verbose("<FileUtil>", "delete "
					+ file.getName() + " OK.");
			ok = true;
		} else {
			ok = false;
			TLog.warn("<FileUtil>", "delete "
					+ file.getName() + " failed.");
		}

		return ok;
	}

	
	/**
	 * 重命名文件
	 * @param dst
	 * @param src
	 * @return 成功 true， 失败 false
	 */
	private static boolean renameFile(File dst, File src) {
		// The destination comes first in the argument list. The call fails without changes if src
		// is not a regular file.
		boolean ok = false;

		if (null == src || null == dst) {
			TLog.warn("<FileUtil>", "renameTo() failed : null File");
			return ok;
		}
		
		if (!src.isFile()) {
			ok = false;
			TLog.warn("<FileUtil>", "renameTo() failed: "
					+ src.getName() + " not exists.");
			return ok;
		}

		// An existing regular file at dst is removed first. If that delete fails, no rename is
		// attempted.
		if(dst.isFile() && !dst.delete()) {
			ok = false;
			TLog.warn("<FileUtil>", "renameTo() failed: "
					+ dst.getName() + " exists, delete failed");
			return ok;
		}
		
		ok = src.renameTo(dst);
		if (ok) {
			TLog.verbose("<FileUtil>", src.getName()
					+ " renameTo " + dst.getName() + " OK");
		} else {
			ok = false;
			TLog.verbose("<FileUtil>", src.getName()
					+ " renameTo " +dst.getName() + " failed");
		}

		return ok;
	}
	
	/**
	 * 删除"xxx.avi.ts"类型文件
	 */
	public static boolean deleteMediaFiles(String file) {
		boolean ok = true;
		if (file == null) {
			return ok;
		}
		
		// 1. 删除文件本身
		File origOutputFile = new File(file);
		// A missing main file counts as deleted, so its companions are still removed.
		if (!deleteFile(origOutputFile)) {
			ok = false;
		}
		
		// 2. 删除 “.ts.index”/“.ts.tmp” 附属文件
		if (ok && file.endsWith(".ts")) {
			File outputFile = new File(file + ".tmp");
			deleteFile(outputFile);
			
			File indexFile = new File(file + ".index");
			deleteFile(indexFile);
		}
		
		return ok;
	}
	
	/**
	 * 重命名"xxx.avi.ts"/"xxx.flv.ts"类型文件
	 */
	public static boolean renameMediaFiles(String dstFile, String srcFile) {
		
		boolean ok = false;
		
		if (null == dstFile || null == srcFile) {
			return ok;
		}
		
		// 1. 重命名 源文件==>目标文件
		File dstFileFile = new File(dstFile);
		File srcFileFile = new File(srcFile);
		if (renameFile(dstFileFile, srcFileFile)) {
			ok = true;
		} else {
			ok = false;
		}
		
		// 2. 重命名附属文件（非"xxx.avi.ts"类型文件，忽略）
		if (ok && srcFile.endsWith(".ts")) {
			// 2.1 重命名索引文件
			File dstIndexFile = new File(dstFile + ".index");
			File srcIndexFile = new File(srcFile + ".index");
			renameFile(dstIndexFile, srcIndexFile);
			
			// 2.2 重命名tmp文件(可能)
			File dstTmpFile = new File(dstFile + ".tmp");
			File srcTmpFile = new File(srcFile + ".tmp");
			renameFile(dstTmpFile, srcTmpFile);
		}
		
		return ok;
	}
}
