/*
 * Runs one HTTP request as a Job, in a mode picked by the type field. 1110 passes the first JSON
 * object of the body to a JsonResponseListener, 1113 passes the body text to it, and 1112 streams
 * the body into a local file while reporting to a DownloadCallback. run opens the connection, may
 * send postData and a RANGE header for resuming, checks the status code, then dispatches by type;
 * its catch blocks map failures to listener or callback codes. During a download a Timer drives
 * ProgressTimerTask once per second. Other threads call cancel, pause and abort to set volatile
 * flags, which the read loop turns into InterruptedException, and closeLinks releases the file,
 * streams and connection at the end.
 */
package com.norbelia.android.player.service.network;

import android.os.Handler;

import com.norbelia.android.player.appmanager.DownloadManager;
import com.norbelia.android.player.cache.AppConfig;
import com.norbelia.android.player.media.DeviceCompat;
import com.norbelia.android.player.media.GzipReader;
import com.norbelia.android.player.media.MediaException;
import com.norbelia.android.player.media.ScanException;
import com.norbelia.android.player.media.TLog;
import com.norbelia.android.player.model.DownloadItem;
import com.norbelia.android.player.service.file.FileHelper;
import com.norbelia.android.player.service.task.Job;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ConnectionTask implements Job {
	private Proxy proxy = null;
	private HttpURLConnection connection = null;
	/**
	 * In milliseconds; used for both the connect and the read timeout.
	 */
	private int timeout = 20000;
	private byte[] postData = null;
	private int responseCode = 0;
	private String url = null;
	private int taskId = 0;
	private JsonResponseListener callback = null;
	/**
	 * Package-visible so ProgressTimerTask can report through it. Only the download constructor
	 * sets it, so every 1112 path needs that constructor.
	 */
	DownloadCallback listener = null;
	private InputStream inputStream = null;
	private String method = "post";
	private int retries = 0;
	private boolean checkStorage = true; // 下载是否检测sdcard以及剩余空间.
	/**
	 * Written by cancel, pause and abort from other threads and polled by the read loop. They are
	 * volatile so the loop sees a change without locking.
	 */
	private volatile boolean cancelled = false;
	volatile boolean paused = false;
	private volatile boolean aborted = false;
	private String referer = null; // 用于提供 refer 请求头
	private String fileName = null;
	private String dirPath = null; // 下载文件的地址
	private boolean resumable = false;
	/**
	 * Also added to every reported progress figure, so reports cover the whole file and not just
	 * this request's bytes.
	 */
	long rangeStart = 0; // 续传时下载文件RANGE
	private RandomAccessFile downloadFileAccess = null;
	private File downloadFile = null; // 下载文件
	private ByteArrayOutputStream responseBuffer = null; // 保存响应数据
	private Handler handler = null;
	/**
	 * Bytes expected from this response alone, not counting rangeStart.
	 */
	long contentLength = 0; // 返回内容的大小
	long downloadedBytes = 0; // 已下载的大小
	boolean common = true;
	DataOutputStream postStream;
	int type;
	Timer timer;
	TimerTask timerTask;

	/**
	 * Download mode: GET, type 1112, results go to the DownloadCallback. setDownFile must be
	 * called before run, because the read loop and the rename path use downloadFile directly.
	 */
	public ConnectionTask(DownloadCallback callback, String url) {
		listener = callback;
		this.url = url;
		taskId = 0;
		method = "get";
		type = 1112;
	}

	/**
	 * JSON mode: method keeps its "post" default and type is 1110, so the body is parsed as JSON
	 * for the JsonResponseListener.
	 */
	public ConnectionTask(String url, JsonResponseListener callback, int taskId) {
		this.callback = callback;
		this.taskId = taskId;
		timeout = 20000;
		type = 1110;
		this.url = url;
	}

	public ConnectionTask() {

	}

	/**
	 * Called at the end of run's inner try and again in the outer finally. The finally block nulls
	 * every reference even if a close throws, so the second call finds nothing left to close.
	 */
	private void closeLinks() {
		try {
			if (downloadFileAccess != null) {
				downloadFileAccess.close();
			}

			if (inputStream != null) {
				inputStream.close();
			}

			if (postStream != null) {
				postStream.close();
			}

			if (connection != null) {
				connection.disconnect();
			}

			if (responseBuffer != null) {
				responseBuffer.close();
			}

			stopTimer();
		} catch (Exception e) {
			TLog.warn("<ConnectionTask>", "closeLinks()Exception: " + e.toString());
		} finally {
			downloadFileAccess = null;
			inputStream = null;
			postStream = null;
			connection = null;
			responseBuffer = null;
		}
	}

	private void readDownData() throws IOException, InterruptedException {
		// contentLength comes from Content-Length, or else from the total after the slash in
		// content-range minus rangeStart. With neither header it keeps its earlier value. Example:
		// "bytes 100-999/1000" with rangeStart 100 gives 900.
		String header = connection.getHeaderField("Content-Length");
		connection.getContentType();
		if ((header != null) && (header.length() > 0)) {
			contentLength = Long.parseLong(header.trim());
		} else {
			header = connection.getHeaderField("content-range");
			if (header != null) {
				contentLength = (Long.parseLong(header.split("/")[1].trim()) - rangeStart);
			}
		}

		try {
			// available() counts only bytes readable without blocking. contentLength takes that
			// count only when it is no larger, including when no header set it and it is still 0.
			long available = inputStream.available();
			if (contentLength <= available) {
				contentLength = available;
				listener.onProgressChanged(downloadedBytes + rangeStart,contentLength + rangeStart, false, true);
			} else {
				listener.onProgressChanged(downloadedBytes + rangeStart,contentLength + rangeStart, false, true);
			}
			// Reports code 39 with the full file size, rangeStart included.
			listener.onReceiveMessage(39,Long.valueOf(contentLength + rangeStart));
			TLog.info("<ConnectionTask>", "readDownData(): ---contentLenbreakPoint---"+ (contentLength + rangeStart));
			if (checkStorage && type == 1112) {
				// There is enough space when the full file size fits in free space minus what
				// downloads with status 1 still need. Otherwise code 33 is reported and the
				// download ends through InterruptedException.
				boolean ifHasEnoughMemory = (contentLength + rangeStart) <= DeviceCompat.getAvailableSpace(DeviceCompat.getBestStorageDir())
						- getRemainingDownloadBytes();

				if (!ifHasEnoughMemory) {
					listener.onReceiveMessage(33);
					throw new InterruptedException("no enough memory for sdCard");
				}
			}

			byte[] buffer = new byte[5 * 1024];
			int nRead = 0;

			// The timer starts only after the size and space checks, and the stopTimer after the
			// loop stops it before the final report.
			timer = new Timer();
			timerTask = new ProgressTimerTask(this);

			timer.schedule(timerTask, 0, 1000);
			while ((nRead = inputStream.read(buffer)) != -1) {
				// The flags are checked once per chunk, so cancel, pause or abort takes effect
				// after at most one more blocking read.
				if ((cancelled) || (paused) || (aborted)) {
					throw new InterruptedException();
				}

				if (nRead >= 0) {
					// With the sdcard flag off this throws without a message code. With the flag
					// on but the target file gone, throwSdcardUnavailable reports code 34 first.
					if ((!AppConfig.sdcardAvailable) || (!downloadFile.isFile())) {
						if (AppConfig.sdcardAvailable) {
							throwSdcardUnavailable();
						}
						throw new InterruptedException("file not exist!!");
					}
					// Exactly nRead bytes are copied, because appendToFile writes the whole array
					// it is given.
					byte[] temp = new byte[nRead];
					System.arraycopy(buffer, 0, temp, 0, nRead);
					nRead = FileHelper.appendToFile(downloadFileAccess, temp);
					// -1 means the write failed while storage was present with room left. Missing
					// or full storage arrives instead as the exceptions caught below.
					if (nRead == -1) {
						throw new InterruptedException();
					}
					downloadedBytes += nRead;
					if (!AppConfig.networkAvailable) {
						throw new InterruptedException("network is not available");
					}
				}
			}
			stopTimer();
			// The count actually read replaces the announced size, so the final report has the
			// done flag set and equal current and total values.
			if (contentLength != downloadedBytes) {
				contentLength = downloadedBytes;
			}
			listener.onProgressChanged(contentLength + rangeStart,contentLength + rangeStart, true, false);
		} catch (MediaException e) {
			TLog.warn("<ConnectionTask>", "readDownData()SDUnavailableException: "+ e.toString());
			throwSdcardUnavailable();
		} catch (ScanException e) {
			TLog.warn("<ConnectionTask>", "readDownData()SDNotEnouchSpaceException: "+ e.toString());
			listener.onReceiveMessage(33);
			throw new InterruptedException("no enough memory for sdCard");
		}
	}

	/**
	 * Buffers the whole body in responseBuffer, gunzips it when Content-Encoding is gzip, and
	 * decodes the result as UTF-8.
	 */
	private String readResponseText() throws IOException {
		boolean zipped = false;
		int length = 0;
		responseBuffer = new ByteArrayOutputStream();
		byte[] buffer = new byte[5 * 1024];
		while ((length = inputStream.read(buffer)) != -1) {
			responseBuffer.write(buffer, 0, length);
		}

		String encoding = null;
		byte[] data = responseBuffer.toByteArray();

		if (connection != null) {
			encoding = connection.getContentEncoding();
			if ((encoding != null) && (encoding.trim().equalsIgnoreCase("gzip"))) {
				zipped = true;
			}
		}

		if (zipped) {
			return new String(GzipReader.readGzipBytes(new ByteArrayInputStream(data)), "UTF-8");
		} else {
			return new String(data, "UTF-8");
		}
	}

	// 统计正在下载的任务还需要的字节数.
	private static long getRemainingDownloadBytes() {
		// Sums length minus downloaded bytes over list items whose status is 1. Example: status-1
		// items at 1000/400 and 500/500 give 600.
		long remainingBytes = 0;
		ArrayList downloads = DownloadManager.getDownloadList("download list");
		for (int i = 0; i < downloads.size(); i++) {
			DownloadItem item = (DownloadItem) downloads.get(i);
			remainingBytes = item.getStatus() == 1 ? remainingBytes
					+ (item.getLength() - item.getDownLen())
					: remainingBytes;
		}
		return remainingBytes;
	}

	@Override
	public final void run() {
		JSONObject jsonObject;
		JSONArray jsonArray;
		String response;
		String contentType;

		try {
			if (url != null) {
				try {
					TLog.warn("<ConnectionTask>","executeConnection(): " + url);
					// Download mode needs a URL starting with http. Anything else takes the
					// InterruptedException path and is reported as code 5.
					if ((!url.startsWith("http")) && (type == 1112)) {
						throw new InterruptedException("type error");
					}
					// When external storage is not mounted, a task with common false writes into a
					// fallback directory chosen by extension and reports its path with code 10003.
					// With common true the task stops with code 34.
					if (checkStorage && type == 1112 && (!(DeviceCompat.isExternalMounted()))) {
						if (!common) {
							TLog.debug("<ConnectionTask>", "!isCommon");
							if (!fileName.endsWith(".apk")) {
								downloadFile = FileHelper.createFile("/sdcard/TTDownload/",fileName);
							} else {
								downloadFile = FileHelper.createFile("/data/app/",fileName);
							}
							if (downloadFile != null) {
								downloadFileAccess = new RandomAccessFile(downloadFile, "rw");
								listener.onReceiveMessage(10003,downloadFile.getAbsolutePath());
							} else {
								TLog.debug("<ConnectionTask>", "downFile is null");
							}
						} else {
							throwSdcardUnavailable();
						}
					}
					URL requestUrl = new URL(url);
					if (proxy != null) {
						connection = (HttpURLConnection) requestUrl.openConnection(proxy);
					} else {
						connection = (HttpURLConnection) requestUrl.openConnection();
					}
					if (connection == null) {
						TLog.debug("<ConnectionTask>", "conn is null");
					} else {
						connection.setConnectTimeout(timeout);
						connection.setReadTimeout(timeout);
						connection.setUseCaches(false);
						if (method.equals("post")) {
							connection.setRequestMethod("POST");
						} else {
							connection.setRequestMethod("GET");
						}

						// A nonzero rangeStart asks the server to send from that byte offset to
						// the end.
						if (rangeStart != 0) {
							StringBuffer range = new StringBuffer("bytes=");
							range.append(rangeStart).append("-");
							connection.addRequestProperty("RANGE",range.toString());
						}

						if (referer != null) {
							connection.setRequestProperty("Referer", referer);
						}

						// A body is sent only in POST mode with postData set. The stream is closed
						// and cleared here, so closeLinks does not close it again.
						if ((method.equals("post")) && (postData != null)) {
							TLog.warn("<ConnectionTask>","executeConnection(): request ----" + new String(postData));
							connection.setDoOutput(true);
							connection.setRequestProperty("Connection","Keep-Alive");
							connection.setRequestProperty("Charset", "UTF-8");
							connection.setRequestProperty("Content-Length",String.valueOf(postData.length));
							postStream = new DataOutputStream(connection.getOutputStream());
							postStream.write(postData);
							postStream.flush();
							postStream.close();
							postStream = null;
						}
						// A read timeout is passed on as such. Any other IOException leaves
						// responseCode at its earlier value (0 on a first run), and the default
						// branch turns that into an IOException.
						try {
							responseCode = connection.getResponseCode();
						} catch (SocketTimeoutException e) {
							throw e;
						} catch (IOException e) {
							TLog.warn("<ConnectionTask>","executeConnection()IOException: " + e.toString());
						}
						TLog.warn("<ConnectionTask>", "executeConnection(): " + responseCode + "======");
						// Only 200 and 206 go on to read the body.
						switch (responseCode) {
						case 200:
							if (type == 1112) {
								// A 200 reply to a ranged request means the server ignored the
								// range and is sending the whole file. The download stops with
								// code 40 rather than appending it to the partial file.
								if (rangeStart != 0) {
									listener.onReceiveMessage(40);
									connection.disconnect();
									connection = null;
									return;
								}

								// A Content-disposition header lets the listener choose a new
								// name. The file is switched only when the new name resolves
								// inside its default directory; the old file is deleted and its
								// access closed before the new one is created.
								String disposition = connection.getHeaderField("Content-disposition");
								if (disposition != null) {
									TLog.warn("<ConnectionTask>","GET_FILENAME+Content-disposition:"+ disposition);
									String newName = listener.changeFileName(disposition);

									if (newName != null && isInsideDir(FileHelper.getDirForFile(newName), newName)) {
										downloadFile.delete();
										try {
											if (downloadFileAccess != null) {
												downloadFileAccess.close();
												downloadFileAccess = null;
											}
										} catch (IOException ignored) {
										}
										downloadFile = FileHelper.createFile(FileHelper.getDirForFile(newName),newName);
										try {
											downloadFileAccess = new RandomAccessFile(downloadFile, "rw");
										} catch (FileNotFoundException ignored) {
										}
									}
								}
							}
							
							break;
						case 206:
							contentType = connection.getHeaderField("Content-type");
							// A 206 with a WAP markup content type ends the task quietly, with no
							// callback.
							if ((contentType != null)
									&& ((contentType.startsWith("text/vnd.wap.wml")) || (contentType.startsWith("application/vnd.wap.wmlc")))) {
								connection.disconnect();
								connection = null;
								return;
							}
							break;
						default:
							throw new IOException(
									"Connection response status not OK:"
											+ responseCode);
						}

						connection.setReadTimeout(timeout);
						inputStream = connection.getInputStream();
						if (inputStream != null) {
							TLog.debug("<ConnectionTask>", "disposeResponse() "+ type);
							switch (type) {
							case 1110:
								response = readResponseText();
								// A single object is wrapped in brackets so that both an object
								// and an array parse as a JSONArray. Only the first element is
								// passed on.
								if (!response.startsWith("[")) {
									response = "[" + response + "]";
								}
								jsonArray = new JSONArray(response);
								jsonObject = jsonArray.getJSONObject(0);
								callback.onGetData(jsonObject);
								break;
							case 1112:
								readDownData();
								break;
							case 1113:
								response = readResponseText();
								TLog.info("<ConnectionTask>",
										"readData(): ------" + response);
								callback.onGetData(response);
								break;
							default:
								break;
							}

						}
					}
				} finally {
					closeLinks();
				}
			}
		} catch (UnknownHostException e) {
			// Each catch reports through the channel of the current type. Download mode reports
			// code 5 unless the task was paused.
			if (type == 1110) {
				callback.onConnError(10000,"net is not avaiable");
			} else if ((type == 1113)
					|| (type == 1114)) {
				callback.onConnError(10008,"host is unknown");
			} else if (type == 1111) {
				callback.onConnError(taskId, "net is not avaiable");
			} else if (type == 1112 && !paused) {
				listener.onReceiveMessage(5);
			}
			TLog.info("<ConnectionTask>", e.getMessage());
			return;
		} catch (SocketTimeoutException e) {
			TLog.warn("<ConnectionTask>","runTask()/SocketTimeoutException: " + e.toString());
			if ((type == 1110)|| (type == 1111))
				callback.onTimeOut(10004,"socket time out");
			else if (type == 1113)
				callback.onTimeOut(10001,"socket time out");
			else if ((type == 1112) && (!paused))
				listener.onReceiveMessage(5);
			return;
		} catch (IOException e) {
			TLog.warn("<ConnectionTask>", "runTask()IOException: " + e.toString());
			if (type == 1110) {
				callback.onConnError(
						10000,"net is not avaiable");
			} else if (type == 1113) {
				callback.onConnError(10002,
						"net is not avaiable");
			} else if (type == 1111) {
				callback.onConnError(taskId, "net is not avaiable");
			} else if ((type == 1112) && (!paused))
				listener.onReceiveMessage(5);
			return;
		} catch (JSONException e) {
			TLog.warn("<ConnectionTask>", "runTask()JSONException: " + e.toString());
			if (type == 1110)
				callback.onConnError(
						10000,
						"net is not avaiable");
		} catch (InterruptedException ie) {
			TLog.warn("<ConnectionTask>", "runTask()InterruptedException: "+ ie.toString());
			// An aborted download reports nothing. Pause and cancel get their own callbacks, and
			// any other interruption reports code 5.
			if ((type == 1112) && (!aborted)) {
				if (paused)
					listener.pauseCallback();
				else if (cancelled) {
					listener.cancelCallback();
				} else {
					listener.onReceiveMessage(5);
				}
			}
		} catch (Error e) {
			// Errors are only logged. RuntimeExceptions are not caught here and propagate out of
			// run after the finally.
			TLog.warn("<ConnectionTask>", "runTask()Error: " + e.toString());
		} finally {
			closeLinks();
		}
	}

	/**
	 * Canonical paths resolve ".." and links. The separator added to base stops a sibling such as
	 * "multimedia2" from matching "multimedia". An IOException counts as outside.
	 */
	private static boolean isInsideDir(String dir, String name) {
		try {
			String base = new File(dir).getCanonicalPath();
			String target = new File(dir + name).getCanonicalPath();
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Always throws after reporting code 34, so a call to it ends the current path.
	 */
	private void throwSdcardUnavailable() throws InterruptedException {
		listener.onReceiveMessage(34);
		throw new InterruptedException("sdcard is not unavailable");
	}

	/**
	 * Set before run. It is an offset into the existing file and is added to all reported
	 * progress.
	 */
	public final void setRangeStart(long rangeStart) {
		this.rangeStart = rangeStart;
	}

	public final void setReferer(String referer) {
		this.referer = referer;
	}

	/**
	 * dir must end with a separator. On FileNotFoundException, downloadFile is set but
	 * downloadFileAccess stays null.
	 */
	public final void setDownFile(String dir, String name) {
		try {
			fileName = name;
			dirPath = dir;
			downloadFile = FileHelper.createFile(dir, name);
			// "rw" opens without truncating, so existing bytes stay for resuming and appendToFile
			// writes after them.
			downloadFileAccess = new RandomAccessFile(downloadFile, "rw");
			TLog.debug("<ConnectionTask>", "setDownFileName "
					+ dir + name);
		} catch (FileNotFoundException e) {
			TLog.warn("<ConnectionTask>", "setDownFileName()FileNotFoundException: "
							+ e.toString());
		}
	}

	public final void setPostData(byte[] postData) {
		this.postData = postData;
	}

	/**
	 * Each of these three sets its flag and stops the timer at once. The download thread notices
	 * the flag at its next chunk.
	 */
	public final void cancel() {
		cancelled = true;
		stopTimer();
	}

	public final void pause() {
		paused = true;
		stopTimer();
	}

	public final void abort() {
		aborted = true;
		stopTimer();
	}

	/**
	 * Synchronized on the task, the same lock ProgressTimerTask takes. Nulling timerTask lets a
	 * tick already waiting for the lock see that it is no longer current.
	 */
	public final synchronized void stopTimer() {
		if (timer != null) {
			timer.cancel();
			timerTask.cancel();
			timer = null;
			timerTask = null;
		}
	}
}
