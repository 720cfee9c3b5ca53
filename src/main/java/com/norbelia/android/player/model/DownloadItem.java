/*
 * Holds one download's persisted fields as strings, together with its live transfer state and the
 * list-row views that show it, and acts as the DownloadCallback for its ConnectionTask. Transfer
 * callbacks update the item's status, size, rate, name or URL and then post a message to the
 * Handler given to setHandler, usually with the item itself as payload, so the handler's thread
 * does the UI and storage work. Status and length are converted by their getters and setters.
 * setHandler must be called before any callback arrives.
 */
package com.norbelia.android.player.model;

import android.os.Handler;
import android.widget.ImageView;
import android.widget.TextView;

import com.norbelia.android.player.appmanager.DownloadManager;
import com.norbelia.android.player.media.DeviceCompat;
import com.norbelia.android.player.media.TLog;
import com.norbelia.android.player.media.UrlUtil;
import com.norbelia.android.player.service.file.FileHelper;
import com.norbelia.android.player.service.network.ConnectionTask;
import com.norbelia.android.player.service.network.DownloadCallback;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/*
* 描述：下载item
*/

public class DownloadItem extends BaseItem implements DownloadCallback {

	public String referer;
	public String status;  //0：默认状态，1：正在下载，4：暂停，5：失败
	public String downUrl;  //下载路径
	public String src;  //保存地址
	public String name;  //名称
	public String length;  //文件大小
	public String killStatus;  //TB_DownloadItem column, read back with the saved list
	public String virusUrl;  //TB_DownloadItem column, read back with the saved list
	
	private ConnectionTask task;  //下载任务
	private long whenUpdated;
	private long downLen;  //已下载大小
	private String rate;  //下载速度
	private Handler handler;
	private int childIndex;
	/**
	 * Stays -1 until a failure is reported while external storage is not mounted, which sets it to
	 * 1.
	 */
	private int failType = -1;
	/**
	 * Alternative connection URL delivered by message 1200; when set it takes precedence over
	 * downUrl in getConnectionUrl and changeFileName.
	 */
	private String tempUrl;
	private int fileType;
	public String playStatus = "0";
	
	private ImageView progressBar;
	private TextView downRate;
	private ImageView statusIcon;
	private TextView nameView; 
	private TextView cancelText;
	private ImageView playButton;
	private TextView playText;
	private TextView rateText;
	
	@Override
	public void onReceiveMessage(int what) {
		// Message 5 marks the item failed (status 5) before posting; message 40 also carries the
		// item; any other code is posted without a payload.
		if(what == 5) {
			TLog.warn("<DownloadItem>", "onReceiveMessage()/setStatus(FusionCode.DOWN_FAIL)");
			setStatus(5);
			if(!DeviceCompat.isExternalMounted())
				this.failType = 1;
			handler.sendMessage(handler.obtainMessage(what, this));
		} else if(what == 40) {
			handler.sendMessage(handler.obtainMessage(what, this));
		} else {
			handler.sendMessage(handler.obtainMessage(what));
		}
	}

	@Override
	public void onReceiveMessage(int what, Object params) {
		// Message 35 deletes the file at the current src before taking the new path and name from
		// a String[] of {src, name}; message 39 expects a non-null Long and ignores a zero length;
		// message 1200 replaces tempUrl only with a non-null String. Other codes post nothing.
		if(what == 35) {
			FileHelper.deleteFile(this.src);
			String[] data = (String[]) params;
			this.src = data[0];
			this.name = data[1];
			handler.sendMessage(handler.obtainMessage(what, this));
		} else if(what == 39) {
			Long lenLong = (Long) params;
			if(lenLong != 0L) {
				setLength(lenLong.longValue());
			}
			handler.sendMessage(handler.obtainMessage(what, this));
		} else if(what == 1200) {
			if(params != null) {
				this.tempUrl = (String)params;
			}
			handler.sendMessage(handler.obtainMessage(what, this));
		} 
	}

	@Override
	public void onProgressChanged(long downLen, long length,boolean save, boolean update) {
		// Rate is the bytes gained since the previous call, e.g. a previous downLen of 1000 and a
		// new one of 3048 gives formatSize(2048) plus "/S"; it must be computed before downLen is
		// overwritten.
		this.setRate(DownloadManager.formatSize(downLen-this.downLen, false)+"/S");
		this.downLen = downLen;
		if(length != 0l){
			setLength(length);
		}
		if(this.getStatus() != 1) {
			this.setStatus(1);
		}
		// Message 6 is optional; after it exactly one of message 2 (save requested) or message 1
		// is always posted.
		if(update) {
			handler.sendMessage(handler.obtainMessage(6, this));
		}
		if(save) {
			handler.sendMessage(handler.obtainMessage(2, this));
		} else {
			handler.sendMessage(handler.obtainMessage(1, this));
		}
	}

	@Override
	public void cancelCallback() {}

	@Override
	public void pauseCallback() {
		setStatus(4);
		handler.sendMessage(handler.obtainMessage(4, this));
	}
	
	/**
	 * Extracts a file name from a Content-Disposition value, or null when it has no "filename".
	 * Quoted values are unwrapped, e.g. filename="x.mp3" gives x.mp3; the charset'lang'name form
	 * is URL-decoded, e.g. filename*=UTF-8''a%20b.mp3 gives "a b.mp3". The * of filename* drops
	 * out because everything up to the first '=' is cut.
	 */
	private String parseContentDisposition(String s) {
		String filename = null;
		if(s.contains("filename")) {
			s = s.trim();
			String halfFormat = s.substring(s.indexOf("filename") + 8);
			halfFormat = halfFormat.substring(halfFormat.indexOf("=") + 1).trim();
			String encoding = "";
			if(halfFormat.contains("\"") && halfFormat.trim().startsWith("\"")) {
				halfFormat = halfFormat.split("\"")[1];
			}
			filename = halfFormat;
			// RFC 5987 form: charset'language'encoded-name
			if(halfFormat.contains("'")) {
				// A leading quote (eIndex 0) or an unsupported charset leaves the raw value, e.g.
				// UTF-8''a%20b.mp3, as the name.
				int eIndex = halfFormat.indexOf("'");
				if(eIndex != 0) {
					encoding = halfFormat.substring(0, eIndex);
					String encoded = halfFormat.substring(halfFormat.indexOf("'") + 1);
					encoded = encoded.substring(encoded.indexOf("'") + 1);
					try {
						filename = URLDecoder.decode(encoded, encoding);
					} catch (UnsupportedEncodingException e) {}
				}
			}
		}
		return stripDirectories(filename);
	}

	/**
	 * Keeps only the part after the last / or \, so ../../a.mp3 becomes a.mp3, and turns a bare .
	 * or .. into _ or __ so the name cannot refer to a directory.
	 */
	private static String stripDirectories(String fileName) {
		if(fileName == null) {
			return null;
		}
		int cut = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
		String base = fileName.substring(cut + 1);
		if(".".equals(base) || "..".equals(base)) {
			base = base.replace('.', '_');
		}
		return base;
	}

	@Override
	public String changeFileName(String contentDisposition) {
		String newName = null;
		TLog.error("<DownloadItem>", "onReceiveMessage / this.downUrl:" + this.downUrl);
		TLog.error("<DownloadItem>", "onReceiveMessage / content_disposition:" + contentDisposition);
		// Only names carrying "#TTMINI" are renamed; for any other name nothing changes and null
		// is returned. A header carrying a filename wins, then tempUrl, then downUrl.
		if(this.name != null && this.name.contains("#TTMINI")) {
			String parsedName = (contentDisposition != null && !"".equals(contentDisposition))
					? parseContentDisposition(contentDisposition) : null;
			if(parsedName != null) {
				this.name = parsedName;
			} else {
				if(this.tempUrl != null) {
					this.name = UrlUtil.getFileName(this.tempUrl, UrlUtil.getSiteTypeAlt(this.tempUrl));
				} else {
					this.name = UrlUtil.getFileName(this.downUrl, UrlUtil.getSiteTypeAlt(this.downUrl));
				}
				TLog.error("<DownloadItem>", "onReceiveMessage / this.name:" + this.name);
			}
			this.src = com.norbelia.android.player.service.file.FileHelper.getDirForFile(this.name);
			this.name = DownloadManager.findAvailableName(this.src, this.name);
			handler.sendMessage(handler.obtainMessage(41, this));
			newName = this.name;
		}
		return newName;
	}

	public long getFailType() {
		return failType;
	}

	public void setFailType(int failType) {
		this.failType = failType;
	}

	public ConnectionTask getTask() {
		return task;
	}

	public void setTask(ConnectionTask task) {
		this.task = task;
	}

	public Handler getHandler() {
		return handler;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public long getWhenUpdated() {
		return whenUpdated;
	}

	public void setWhenUpdated(long whenUpdated) {
		this.whenUpdated = whenUpdated;
	}

	public long getDownLen() {
		return downLen;
	}

	public void setDownLen(long downLen) {
		this.downLen = downLen;
	}

	public int getChildIndex() {
		return childIndex;
	}

	public void setChildIndex(int childIndex) {
		this.childIndex = childIndex;
	}

	public String getRate() {
		if(rate == null) {
			return "";
		}
		return rate;
	}

	public void setRate(String rate) {
		this.rate = rate;
	}

	/**
	 * Same preference as changeFileName: tempUrl when set, otherwise downUrl.
	 */
	public String getConnectionUrl() {
		return tempUrl != null ? tempUrl : downUrl;
	}
	
	public String getTempUrl() {
		return tempUrl;
	}

	public void setTempUrl(String tempUrl) {
		this.tempUrl = tempUrl;
	}
	
	public int getFileType() {
		return fileType;
	}

	public void setFileType(int fileType) {
		this.fileType = fileType;
	}
	
	public String getPlayStatus() {
		return playStatus;
	}

	public void setPlayStatus(String playStatus) {
		this.playStatus = playStatus;
	}

	public TextView getDownRate() {
		return downRate;
	}

	public void setDownRate(TextView downRate) {
		this.downRate = downRate;
	}

	public TextView getRateText() {
		return rateText;
	}

	public void setRateText(TextView rateText) {
		this.rateText = rateText;
	}

	public ImageView getStatusIcon() {
		return statusIcon;
	}

	public void setStatusIcon(ImageView statusIcon) {
		this.statusIcon = statusIcon;
	}

	public ImageView getProgressBar() {
		return progressBar;
	}

	public void setProgressBar(ImageView progressBar) {
		this.progressBar = progressBar;
	}

	public TextView getNameView() {
		return nameView;
	}

	public void setNameView(TextView nameView) {
		this.nameView = nameView;
	}
	
	public TextView getPlayText() {
		return playText;
	}

	public void setPlayText(TextView playText) {
		this.playText = playText;
	}
	
	public ImageView getPlayButton() {
		return playButton;
	}

	public void setPlayButton(ImageView playButton) {
		this.playButton = playButton;
	}

	/**
	 * A null status reads as 0; a non-numeric string makes Integer.parseInt throw
	 * NumberFormatException.
	 */
	public int getStatus() {
		return (status != null) ? Integer.parseInt(status) : 0;
	}

	public void setStatus(int status) {
		this.status = status + "";
	}

	public TextView getCancelText() {
		return cancelText;
	}

	public void setCancelText(TextView cancelText) {
		this.cancelText = cancelText;
	}

	/**
	 * Length is stored as a decimal string; null reads as 0 and setLength writes String.valueOf,
	 * e.g. 1048576 becomes "1048576".
	 */
	public final long getLength() {
		return (this.length != null) ? Long.parseLong(this.length) : 0; 
	}
	
	public final void setLength(long length) {
		this.length = String.valueOf(length);
	}
	
}
