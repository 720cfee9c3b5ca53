/*
 * Decompresses a whole gzip stream into a byte array and closes the stream it was given on every
 * path. Because the method is static synchronized, concurrent calls run one at a time on the class
 * lock.
 */
package com.norbelia.android.player.media;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

public final class GzipReader {
	/**
	 * 读取gzip压缩格式的字节流
	 * 
	 * @param gzipStream gzip压缩的输入流（读取后关闭）
	 * @return 解压后的字节数组
	 * @throws IOException 
	 */
	public static synchronized byte[] readGzipBytes(InputStream gzipStream) throws IOException {
		GZIPInputStream zis;
		try {
			zis = new GZIPInputStream(gzipStream);
		} catch (IOException e) {
			// If the gzip header can't be read the constructor throws, so the source is closed
			// here before the exception is rethrown.
			gzipStream.close();
			throw e;
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		byte[] bytes = new byte[5 * 1024];
		int len = 0;
		try {
			while ((len = zis.read(bytes)) != -1) {
				baos.write(bytes, 0, len);
			}
		} catch (EOFException e) {
			// 数据不完整（如下载中断），不能当作完整结果返回
			zis.close();
			// A truncated stream ends in EOFException, which is rethrown instead of returning
			// partial bytes. The finally block still closes all streams.
			throw e;
		} finally {
			gzipStream.close();
			zis.close();
			baos.close();
		}
		
		return baos.toByteArray();
	}
}
