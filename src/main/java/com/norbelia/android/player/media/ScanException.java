/*
 * Checked exception whose getMessage and toString both return exactly the constructor's string,
 * with no class-name prefix.
 */
package com.norbelia.android.player.media;

/**
 * 媒体扫描异常
 * */
public final class ScanException extends Exception {
	private String message = null;
	
	/**构造函数*/
	public ScanException(String s) {
		message = s;
	}
	
	/**重写异常的getMessage方法*/
	@Override
	public final String getMessage() {
		return message;
	}
	
	/**重写异常的toString方法*/
	@Override
	public final String toString() {
		return message;
	}
}
