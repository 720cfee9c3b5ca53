/*
 * Walks a directory tree without recursion, using an explicit stack. For each regular file it
 * appends one entry to each of six parallel lists: name, parent directory path, pinyin of the
 * name, pinyin of the directory path, length and modification time. Index i across all six lists
 * therefore describes the same file. isScannable reports whether a directory should be walked at
 * all, based on a ".skip" marker directory, but scanDirectory does not check it itself.
 */
package com.norbelia.android.player.media;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Stack;

/**
 * FileScanner, 文件扫描工具类
 */
public final class FileScanner {
	/**
	 * 转小写，并返回其hash
	 * 
	 * @param str
	 * @return 小写字符串的hash；参数为null时返回 -1
	 */
	public static int lowerCaseHash(String str) {
		// Strings that differ only in letter case, such as "A.MP4" and "a.mp4", give the same
		// value.
		if (null == str) {
			return -1;
		} else {
			return str.toLowerCase().hashCode();
		}
	}
	
	/**
	 * DFS 深度优先遍历目录，收集其下所有文件的信息
	 * 
	 * @param names 文件名
	 * @param files 文件所在文件夹路径
	 * @param pinyinNames 文件名拼音
	 * @param pinyinFiles 文件夹路径拼音
	 * @param fileLen 文件大小
	 * @param fileDate 文件修改时间
	 * @param currentDir 起始文件夹
	 * @param fileFilter 文件过滤器（可为 null）
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static void scanDirectory(ArrayList names, ArrayList files, ArrayList pinyinNames, ArrayList pinyinFiles, ArrayList fileLen, ArrayList fileDate, File currentDir, FileFilter fileFilter) {
		String startDirName = null;
		Stack stack = new Stack();
		String currentDirName = null;
		String currentDirNamePy = null;
		File currentDirFile = null;
		File[] fileList = null;
		File file = null;
		
		// 检查参数有效性
		if (null == names || null == files || null == pinyinNames ||  null == pinyinFiles || null == fileLen || null == fileDate
				|| null == currentDir || null == currentDir.getAbsolutePath()
				|| !currentDir.isDirectory()) {
			// On any invalid argument the lists are left untouched and nothing is reported to the
			// caller.
			TLog.warn("<FileUtil>", "dfs() failed: null param");
			return;
		}

		startDirName = currentDir.getAbsolutePath();

		// 使用一个堆栈保存待遍历的文件夹名称
		stack.push(startDirName);

		// 1. 如果堆栈不为空，从堆栈中弹出（一层）文件夹，否则结束退出（按深度优先原则，堆栈是后入先出结构)。
		while (!stack.isEmpty()) {

			// 2. 取当前（一层）文件夹名称。
			currentDirName = (String) stack.pop();

			// The pinyin of the directory path is computed once per directory and reused for every
			// file in it.
			currentDirNamePy = PinyinConverter.toPinyin(currentDirName);
			

			// 3. 根据文件夹名称创建文件夹句柄。
			currentDirFile = new File(currentDirName);

			// 4. 获取当前文件夹下所有的文件夹（及文件）。
			TLog.verbose("<FileUtil>", "dfs() / "
					+ currentDirFile.getAbsolutePath());
			if (null != fileFilter) { /* 按过滤器筛选 */
				// The filter applies to subdirectories too, so a filter that rejects directories
				// stops the walk from going deeper.
				fileList = currentDirFile.listFiles(fileFilter);
			} else { /* 不筛选 */
				fileList = currentDirFile.listFiles();
			}

			// An empty directory is skipped, and so is one that listFiles cannot read, since that
			// returns null.
			if (null == fileList || fileList.length == 0) {
				// 忽略
				continue;
			} else {
				// 5. 文件夹添加到堆栈，文件记录到列表。
				TLog.verbose("<FileUtil>", "dfs() / "
						+ currentDirFile.getAbsolutePath());
				for (int i = 0, len1 = fileList.length; i < len1; i++) {
					file = fileList[i];
					if (file.isDirectory()) {
						// Subdirectories are pushed in listing order and popped in reverse, so the
						// last-listed one is walked next. A directory's files are recorded before
						// any of its subdirectories.
						stack.push(file.getAbsolutePath());
					} else {
						TLog.debug("<FileUtil>", "dfs() / "
								+ "found: " + file.getName());
						names.add(file.getName());
						// Only the directory path is stored; the full file path is this entry
						// joined with the name at the same index.
						files.add(currentDirName); /*
													 * 仅记录文件所在的文件夹全路径
													 * ，需要时可以组合得到文件的全路径
													 */
						fileDate.add(file.lastModified());
						fileLen.add(file.length());
						
						pinyinNames.add(PinyinConverter.toPinyin(file.getName()));
						pinyinFiles.add(currentDirNamePy);
					}
				}
			}
		}

		return;
	}
	
	public static boolean isScannable(File dir) {
		boolean scannable = true;
		
		if (null == dir || !dir.isDirectory()) {
			scannable = false;
		} else {
			// The marker must be a directory named ".skip"; a plain file with that name does not
			// stop scanning.
			File fakeDir = new File(dir.getAbsolutePath() + "/.skip");
			if (fakeDir.isDirectory()) {
				scannable = false;
			}
		}
		
		return scannable;
	}
}
