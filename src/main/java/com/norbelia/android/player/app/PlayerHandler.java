/*
 * Drives the player screen by turning integer-coded messages into work on the ConsoleActivity it
 * holds, reading and changing that activity's fields and the static state in ConsoleActivity and
 * AppConfig. Several cases post themselves again to form timed loops: the clock each minute, the
 * playing tick and the download poll each second, buffering text every half second, a held seek
 * every 200 ms, and audio-only detection with a growing delay. Start requests (1031, 1032, 1052,
 * 1053) set a video path; 1033 then resets counters, works out seek steps, starts the playing tick
 * and sends 1022 to hide loading. The finish codes mark the program over and close the activity,
 * while 1090–1095 move playback between the local and a remote device.
 */
package com.norbelia.android.player.app;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.norbelia.android.player.cache.AppConfig;
import com.norbelia.android.player.index.HistoryManager;
import com.norbelia.android.player.index.HistoryRecord;
import com.norbelia.android.player.index.NetworkPlaySettings;
import com.norbelia.android.player.index.Prefs;
import com.norbelia.android.player.service.notify.PlayerBroadcaster;
import com.norbelia.android.player.service.download.DownloadHelper;
import com.norbelia.android.player.media.DeviceCompat;
import com.norbelia.android.player.media.TLog;
import com.norbelia.android.player.media.TimeFormatter;
import com.norbelia.android.player.media.UrlUtil;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;

final class PlayerHandler extends Handler {
	/**
	 * Every view, counter and playback field the cases touch lives on this activity; the handler
	 * keeps no state of its own beyond its message queue.
	 */
	final ConsoleActivity activity;

	/**
	 * The implicit no-argument Handler constructor binds this handler to the Looper of the thread
	 * that builds it, so every case runs on that thread.
	 */
	PlayerHandler(ConsoleActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void handleMessage(Message msg) {
		// Codes are bare integers; the trailing comments give their names, and the same codes are
		// posted by this handler itself and by the activity.
		switch (msg.what) {
		case 1001: // F_NotifyRefreshSystemTime:
			// The clock text is refreshed only while a video view exists, with the pattern picked
			// by the static is24HourFormat flag.
			if (activity.videoView != null) {
				if (ConsoleActivity.is24HourFormat) {
					// 更新24小时格式时间
					if (activity.systemTimeText != null) {
						activity.systemTimeText.setText(TimeFormatter.formatDate("HH:mm"));
					}
				} else {
					// 更新12小时格式时间
					if (activity.systemTimeText != null) {
						activity.systemTimeText.setText(TimeFormatter.formatDate("hh:mm"));
					}
				}
			}

			// Reposted whether or not the view exists, so the minute clock loop keeps going until
			// something removes 1001.
			sendEmptyMessageDelayed(1001, 60000);
			break;
		case 1061: // F_NotifyFinishOnError:
			// The log line is written only when a uri is known, but the error broadcast and finish
			// happen in every case.
			if (activity.videoView != null && activity.videoView.mUri != null) {
				TLog.warn("<ConsoleActivity>", "F_NotifyFinishOnError / " + PlayerLauncher.appContext.getString(R.string.tp_err_the_program_cant_be_played) + ", uri: " + activity.videoView.mUri);
			}

			PlayerBroadcaster.notifyPlayerError(activity);

			// playFailed is set before setProgramOver so that the program-over handling already
			// sees the failed state.
			AppConfig.playFailed = true;
			ConsoleActivity.setProgramOver(activity);

			// The isFinishing check keeps a second finish message from calling finish on an
			// activity that is already closing.
			if (!activity.isFinishing()) {
				activity.finish();
			}
			break;
		case 1060: // F_NotifyFinishOnInvoke:
			TLog.info("<ConsoleActivity>", "F_NotifyFinishOnInvoke");
			ConsoleActivity.setProgramOver(activity);

			if (!activity.isFinishing()) {
				activity.finish();
			}
			break;
		// These four codes share one path: record statistics with false as the second argument
		// (the timeout path in 1002 passes true), save them, mark the program over and close.
		case 1062:
		case 1063:
		case 1064:
		case 1065:
			if (AppConfig.statistics != null && AppConfig.statistics.getRecord() != null) {
				AppConfig.statistics.update(System.currentTimeMillis(), false, (1 == AppConfig.playerType), AppConfig.useProxy, AppConfig.isFromNet, AppConfig.fromThirdApp, activity.videoView.mUri);
				AppConfig.statistics.save();
			}

			ConsoleActivity.setProgramOver(activity);

			if (!activity.isFinishing()) {
				activity.finish();
			}
			break;
		case 1092: // F_NotifyVihome_ConnectDevice
			// A null msg.obj means the local device; any other obj must be the target address as a
			// String.
			String deviceIp = "Local";
			if (msg.obj != null) {
				deviceIp = (String) msg.obj;
			}
			if (activity.deviceManager.connectDevice(deviceIp)) {
				TLog.info("<ConsoleActivity>", "F_NotifyVihome_ConnectDevice:  ok");
				// A successful connection to "Local" resumes local playback, any other address
				// starts remote playback.
				if (deviceIp.equals("Local")) {
					ConsoleActivity.resumeLocalPlay(activity);
				} else {
					ConsoleActivity.startRemotePlay(activity);
				}
			} else {
				TLog.warn("<ConsoleActivity>", "F_NotifyVihome_ConnectDevice:  failed");
				// 提示连接设备失败
				activity.removeMessages(1012);
				activity.promptText.setVisibility(View.VISIBLE);
				activity.promptText.setText(activity.getString(R.string.tp_vihome_err_connectdevice_failed));
				ConsoleActivity.postMessage(activity, 1012, 2000);
			}
			break;
		case 1090: // F_NotifyViHome_Detecting:
			TLog.info("<ConsoleActivity>", "F_NotifyViHome_Detecting / detectViHome()");
			ConsoleActivity.detectViHome(activity);
			break;
		case 1091: // F_NotifyViHome_Update
			// The fling button is shown only for network sources when the device manager reports
			// more than one device; both branches set the visibility so the before and after
			// values can be compared.
			if (activity.flingScreenButton != null) {
				int prev_display = activity.flingScreenButton.getVisibility();
				int current_display = View.GONE;

				if (AppConfig.isFromNet && activity.deviceManager.hasMultipleDevices()) {
					current_display = View.VISIBLE;
					activity.flingScreenButton.setVisibility(current_display);
				} else {
					current_display = View.GONE;
					activity.flingScreenButton.setVisibility(current_display);
				}

				// showConsoleBarDefault is called only when the button's visibility actually changed.
				if (current_display != prev_display) {
					ConsoleActivity.showConsoleBarDefault(activity);
				}
			}
			break;
		case 1093: // F_NotifyVihome_RemoteStatus
			// Remote states are ignored while the source is local; msg.obj must be one of the
			// status strings, and "loading" deliberately changes nothing.
			if (!activity.isLocalSource()) {
				String status = (String) msg.obj;
				if (status.equals("loading")) {

				} else if (status.equals("playing")) {
					activity.playButton.setImageResource(R.drawable.tp_btn_pause);
				} else if (status.equals("paused")) {
					activity.playButton.setImageResource(R.drawable.tp_btn_play);
				} else if (status.equals("stopped")) {
					// A stop from the remote side falls back to local play only once a position
					// above 1 has been recorded, which rules out the -1 that 1033 stores.
					if (activity.remoteStartPosition > 1) {
						activity.deviceManager.resetToLocal();
						ConsoleActivity.resumeLocalPlay(activity);
					}
				} else if (status.equals("end")) {
					activity.playButton.setImageResource(R.drawable.tp_btn_play);
					activity.deviceManager.resetToLocal();
					// Decides whether another playlist entry remains; with three urls and
					// playlistIndex 2, 3 >= 3 ends playback, while playlistIndex 1 plays entry 2
					// and then bumps the index to 2.
					if (activity.playlistUrls == null || activity.playlistIndex + 1 >= activity.playlistUrls.length) {
						activity.notifyFinishOnCompletion();
					} else {
						// Pending playing ticks are cancelled so they do not read the stopped
						// view; 1033 starts them again once the next entry is prepared.
						if (hasMessages(1002)) {
							removeMessages(1002);
						}

						activity.videoView.stopPlayback();

						TLog.debug("<ConsoleActivity>", "F_NotifyVihome_RemoteStatus/stopPlayback() OK");

						// Each new path gets a fresh listener before setVideoPath, the same order
						// used by the local and network start cases.
						activity.videoView.setTPlayerListener(new PlayerEventListener(activity, (byte) 0));
						activity.videoView.setVideoPath(activity.playlistUrls[activity.playlistIndex + 1]);

						TLog.info("<ConsoleActivity>", "F_NotifyVihome_RemoteStatus/FusionField.isContinue is " + AppConfig.isContinue);

						ConsoleActivity.promptProgramType(activity);

						activity.setAudioBackgroundIfNeeded();

						activity.playlistIndex++;
					}
				} else if (status.equals("disconnect")) {
					ConsoleActivity.resumeLocalPlay(activity);
				}
			}
			break;
		case 1095: // F_NotifyVihome_RemoteError:
			// A remote error shows the given text and asks for the prompt to be hidden after 5000
			// ms; a null obj is ignored.
			if (msg.obj != null) {
				activity.removeMessages(1012);
				activity.promptText.setVisibility(View.VISIBLE);
				String promptString = (String) msg.obj;
				activity.promptText.setText(promptString);
				ConsoleActivity.postMessage(activity, 1012, 5000);
			}
			break;
		case 1021: // 刷新缓冲提示信息
			// Half-second buffering loop; it runs until 1033 or 1022 removes pending 1021
			// messages.
			activity.updateLoadingState();
			sendEmptyMessageDelayed(1021, 500);
			break;
		case 1094: // F_NotifyUpdatePosition
			if (!activity.isLocalSource()) {
				// Remote positions are dropped while a seek is pending so the user's drag is not
				// overwritten.
				if (!activity.seekPending) {
					if (activity.durationMs > 0 && msg.obj != null) {
						long newPosition = (Long) msg.obj;
						activity.remoteStartPosition = newPosition;
						if (activity.remoteStartPosition >= 0) {
							activity.startTimeText.setText(TimeFormatter.formatDuration(activity.remoteStartPosition));
							// Progress is scaled to 0–10000: a position of 30000 ms in a 120000 ms
							// item gives 30000*10000/120000 = 2500.
							activity.progressBar.setProgress((int) (1.0 * activity.remoteStartPosition * 10000 / activity.durationMs));
						}
					} else {
						TLog.warn("<ConsoleActivity>", "F_NotifyUpdatePosition: Can not get current media's duration");
					}

				}
			}
			break;
		case 1002: // F_NotifyPlaying
			// Counts one-second ticks since 1033 reset the counter to 0; it also drives the log
			// throttling below.
			++activity.restartCount;

			if (activity.videoView != null && activity.videoView.mUri != null) {
				if (!ConsoleActivity.stopRequested && !activity.videoView.isPureAudio()) {
					// For playerType 1 with a non-audio source, once the count passes maxRetries
					// (30 for network, 10 for local) the attempt is recorded as failed and the
					// error handler is asked to retry with tryFfmpeg set.
					if (1 == AppConfig.playerType && activity.restartCount > activity.maxRetries) {
						if (AppConfig.statistics != null && AppConfig.statistics.getRecord() != null) {
							AppConfig.statistics.update(System.currentTimeMillis(), true, (1 == AppConfig.playerType), AppConfig.useProxy, AppConfig.isFromNet, AppConfig.fromThirdApp, activity.videoView.mUri);
							AppConfig.statistics.save();
						}

						if (hasMessages(1002)) {
							removeMessages(1002);
						}
						TLog.warn("<ConsoleActivity>", "No video size " + activity.maxRetries + "s since F_NotifyPrepared, so try E_TryFfmpegPlayer");

						AppConfig.playFailed = true;
						AppConfig.tryFfmpeg = true;
						activity.handleMediaPlayerOnError(1000 * 10, 0);
						// This break skips the repost at the end of the case, so the one-second
						// playing loop stops here.
						break;
					} else {
						activity.updateFps();
					}
				} else {
					activity.updateFps();
				}

				// 获取当前的播放进度
				if (!activity.videoView.canSeek()) {
					PlayerBroadcaster.notifyPlayerTimeUpdate(activity, 0);
					if (activity.restartCount % 60 == 1) {
						TLog.verbose("<ConsoleActivity>", "POS: " + 0 + "/" + 0 + " - " + 0 + "%, " + ConsoleActivity.getMemoryStat());
					}
				} else {
					// The position is kept in remoteStartPosition so the same field feeds local
					// and remote progress.
					activity.remoteStartPosition = activity.videoView.getCurrentPosition();

					if (activity.remoteStartPosition >= 0) {
						// The broadcast carries whole seconds, e.g. 95400 ms becomes 95.
						PlayerBroadcaster.notifyPlayerTimeUpdate(activity, (int) (activity.remoteStartPosition / 1000));

						ConsoleActivity.updateTimeText(activity, activity.remoteStartPosition, activity.durationMs);

						// Every tenth tick (1, 11, 21…) the buffer percentage is sampled into
						// lastCheckTime and logged with the position.
						if (activity.restartCount % 10 == 1) {
							activity.lastCheckTime = activity.videoView.getBufferPercentage();
							TLog.verbose("<ConsoleActivity>", "POS: " + activity.remoteStartPosition + "/" + activity.durationMs + " - " + activity.lastCheckTime + "%, " + ConsoleActivity.getMemoryStat());
						}

						// The bar is left alone once pendingFinish is set; the 0–10000 range
						// matches setMax in 1033.
						if (activity.progressBar != null && !activity.pendingFinish) {
							activity.progressBar.setProgress((int) (1.0 * activity.remoteStartPosition * 10000 / activity.durationMs));
						}
					}
				}
			}

			// Removing before reposting leaves exactly one queued tick even when 1033 had already
			// posted one with its 100 ms delay.
			if (hasMessages(1002)) {
				removeMessages(1002);
			}

			sendEmptyMessageDelayed(1002, 1000);
			break;
		case 1003: // F_NotifyUpdateDownloadStatus
			if (activity.videoView != null && activity.videoView.mUri != null) {
				// An m3u8 stream for the current site type is polled as "proxy", any other uri as
				// "direct".
				boolean e = UrlUtil.isM3u8Stream(AppConfig.siteType, activity.videoView.mUri);
				String e_str = e ? "proxy" : "direct";
				String mUri = activity.videoView.mUri;
				if (activity != null) {
					// 通知下载服务轮询当前地址
					Intent intent = new Intent(activity, DownloadService.class);
					// The service command has the form "poll <uri> <proxy|direct>", one space
					// between parts.
					intent.putExtra("DownloadService", "poll " + mUri + " " + e_str);
					DownloadHelper.tryStartService(activity, intent, false);
				}
				activity.setDownloadStatus(ConsoleActivity.savedVideoHeight, ConsoleActivity.savedVideoWidth);
			}

			// Same remove-then-repost pattern as 1002, keeping a single one-second download poll
			// queued.
			if (hasMessages(1003)) {
				removeMessages(1003);
			}

			sendEmptyMessageDelayed(1003, 1000);
			break;

		case 1004: // 按累加的步长继续快进/快退, 步长不超过上限
			// While a seek button is held, each 200 ms repeat adds lastProgress to seekStepSum and
			// seeks by the smaller of that sum and lastSeekTime.
			activity.seekStepSum += activity.lastProgress;
			if (msg.obj != null) {
				// For a 30-minute item 1033 sets lastProgress 31000 and lastSeekTime 40000, so
				// starting from a sum of 0 the steps are 31000, then 40000 on every later repeat.
				ConsoleActivity.seekByButton(activity, (Integer) msg.obj, activity.seekStepSum < activity.lastSeekTime ? activity.seekStepSum : activity.lastSeekTime);
				// The same direction object is reposted, so the repeat continues until 1004 is
				// removed or a message arrives with a null obj.
				sendMessageDelayed(Message.obtain(activity.handler, 1004, msg.obj), 200);
			}
			break;

		case 1011:
			// Bars are hidden automatically only for local sources.
			if (activity.isLocalSource()) {
				if (activity.videoView != null) {
					ConsoleActivity.hideBars(activity, false);
				}
			}
			break;

		case 1012: // F_NotifyHidePrompt
			if (activity.videoView != null) {
				activity.hidePrompt();
			}
			break;

		case 1032: // F_NotifyFromNetwork
			TLog.info("<ConsoleActivity>", "F_NotifyFromNetwork: ");

			// A new network start clears the stop request and any resume flag before the history
			// lookup can set it again.
			ConsoleActivity.stopRequested = false;
			AppConfig.isContinue = false;

			int netPlayMethod = 0;

			// netPlayMethod is fixed at 0, so history is consulted only when
			// Prefs.streamingPlayFrom is 0.
			if (Prefs.streamingPlayFrom == netPlayMethod) {

				HistoryRecord hisRec = null;

				ConcurrentHashMap<String, HistoryRecord> historyMap = HistoryManager.getAltInstance().getHistoryMap();
				if (historyMap == null) {
					TLog.info("<ConsoleActivity>", "F_NotifyFromNetwork / historyMap is null");
				} else {

					if (ConsoleActivity.playingMediaModel != null)
						// 根据url取得历史纪录
						hisRec = historyMap.get(UrlUtil.cleanUrl(ConsoleActivity.playingMediaModel.getPath(), AppConfig.siteType));

					if (hisRec != null) {
						TLog.info("<ConsoleActivity>", "F_NotifyFromNetwork / History record found: " + hisRec);

						// 剩余播放时长小于10秒则从头播放
						if ((hisRec.duration < 10000) || (hisRec.duration - hisRec.position) < 10000) {
							TLog.info("<ConsoleActivity>", "F_NotifyFromNetwork / remanent < 10s, so play from head");
						} else {
							TLog.info("<ConsoleActivity>", "F_NotifyFromNetwork / continue from " + hisRec.position + " / " + hisRec.duration);

							// The stored position, timestamp and length go onto the media model,
							// and isContinue tells later steps to resume.
							ConsoleActivity.playingMediaModel.setDownloaded(hisRec.position);
							ConsoleActivity.playingMediaModel.setStartTime(hisRec.timestamp);
							ConsoleActivity.playingMediaModel.setTotal(hisRec.duration);

							AppConfig.isContinue = true;
						}
					} else {
						TLog.info("<ConsoleActivity>", "F_NotifyFromNetwork / History record not found");
					}
				}
			}

			// A non-empty path is split on "#TTMN#" into a playlist, so "a#TTMN#b" yields two
			// entries played in order starting at index 0.
			if (ConsoleActivity.playingMediaModel != null && ConsoleActivity.playingMediaModel.getPath() != null && ConsoleActivity.playingMediaModel.getPath().length() > 0) {
				activity.playlistIndex = 0;
				activity.playlistUrls = ConsoleActivity.playingMediaModel.getPath().split("#TTMN#");

				if (activity.playlistUrls != null && activity.playlistUrls.length > 0) {
					TLog.info("<ConsoleActivity>", "F_NotifyFromNetwork: ");
					for (String url : activity.playlistUrls) {
						TLog.info("<ConsoleActivity>", "url: " + url);
					}
				}
			}

			// Only the entry at playlistIndex is started here; later entries follow from the "end"
			// status in 1093.
			if (activity.playlistUrls != null && activity.playlistIndex < activity.playlistUrls.length && activity.playlistUrls.length > 0) {
				TLog.info("<ConsoleActivity>", "F_NotifyFromNetwork: m3u8_urls[" + activity.playlistIndex + "] = " + activity.playlistUrls[activity.playlistIndex]);
				if (activity.videoView != null) {

					activity.videoView.setTPlayerListener(new PlayerEventListener(activity, (byte) 0));

					activity.videoView.setVideoPath(activity.playlistUrls[activity.playlistIndex]);
				}
			}
			break;

		case 1052: // F_NotifyRestartStopedProgram
			if (activity.videoView != null) {

				activity.dismissPopups();

				// Engine adjustment applies only to network m3u8 streams; with no site type the
				// setting defaults to 3.
				if (AppConfig.isFromNet && ConsoleActivity.playingMediaModel != null && ConsoleActivity.playingMediaModel.getPath() != null) {
					String url_re = ConsoleActivity.playingMediaModel.getPath();
					if (UrlUtil.isM3u8Stream(AppConfig.siteType, url_re)) {
						int network_player_selected = 3;
						if (AppConfig.siteType != null) {
							network_player_selected = NetworkPlaySettings.getValue(AppConfig.siteType);
						}

						// playerType 1 is switched to 2 when the site setting is 0, or is 3 while
						// Prefs.streamingPlayUsing is 0, and DeviceCompat also approves JNI m3u8
						// playback for the site.
						if ((network_player_selected == 0 || (3 == network_player_selected && Prefs.streamingPlayUsing == 0)) && 1 == AppConfig.playerType && DeviceCompat.shouldPlayM3u8ByJni(AppConfig.siteType)) {
							TLog.warn("<ConsoleActivity>", "F_NotifyRestartStopedProgram / adjust " + " to FFMPEG_PLAYER for " + AppConfig.siteType);
							AppConfig.playerType = 2;
						}
					}
				}

				// A restart always begins from the first playlist entry.
				activity.playlistIndex = 0;
				TLog.info("<ConsoleActivity>", "F_NotifyRestartStopedProgram / startProgram(playing_mediamodel)");
				activity.startProgram(ConsoleActivity.playingMediaModel);
			}
			break;

		case 1031: // F_NotifyFromLocal
			TLog.info("<ConsoleActivity>", "F_NotifyFromLocal: ");

			ConsoleActivity.stopRequested = false;

			if (ConsoleActivity.playingMediaModel != null && ConsoleActivity.playingMediaModel.getPath() != null) {

				// A path that is not an existing file stops the case here, before isContinue or
				// the player are touched.
				if (!new File(ConsoleActivity.playingMediaModel.getPath()).isFile()) {
					TLog.warn("<ConsoleActivity>", "F_NotifyFromLocal / Failed - file not found: " + ConsoleActivity.playingMediaModel.getPath());
					break;
				}

				AppConfig.isContinue = false;

				// History is consulted when the localPlayFrom setting being 0 matches the start
				// not coming from another app: 0 with an in-app start looks it up, 0 with an
				// external start does not, and the reverse holds for any other value.
				if ((Prefs.localPlayFrom == 0 && !ConsoleActivity.fromOtherApp) || (Prefs.localPlayFrom != 0 && ConsoleActivity.fromOtherApp)) {
					HistoryRecord hisRec = null;

					ConcurrentHashMap<String, HistoryRecord> historyMap = HistoryManager.getInstance().getHistoryMap();
					if (historyMap == null) {
						TLog.warn("<ConsoleActivity>", "F_NotifyFromLocal / historyMap is null");
					} else {

						if (ConsoleActivity.playingMediaModel != null) {
							// Local history is keyed by the raw path, with no url cleaning.
							hisRec = historyMap.get(ConsoleActivity.playingMediaModel.getPath());
						}

						if (hisRec != null) {

							TLog.info("<ConsoleActivity>", "F_NotifyFromLocal / History record found: " + "" + hisRec.position + "/" + hisRec.duration);

							// remnant < 5s, play from head
							if ((hisRec.duration < 5000) || (hisRec.duration - hisRec.position) < 5000) {
								TLog.verbose("<ConsoleActivity>", "F_NotifyFromLocal / remanent < 5s" + "" + ", so play from head");
							} else {
								TLog.verbose("<ConsoleActivity>", "F_NotifyFromLocal / continue from " + "" + hisRec.position + " / " + hisRec.duration);

								ConsoleActivity.playingMediaModel.setDownloaded(hisRec.position);
								ConsoleActivity.playingMediaModel.setStartTime(hisRec.timestamp);
								ConsoleActivity.playingMediaModel.setTotal(hisRec.duration);

								AppConfig.isContinue = true;
							}

						} else {
							TLog.verbose("<ConsoleActivity>", "F_NotifyFromLocal / History record not found");
						}
					}
				}

				// The other-app flag is cleared after the lookup, so it affects only this start.
				ConsoleActivity.clearFromOtherApp();

				TLog.verbose("<ConsoleActivity>", "F_NotifyFromLocal / " + ConsoleActivity.playingMediaModel.getPath());

				activity.setDisplayUriText(ConsoleActivity.playingMediaModel.getPath());

				activity.setEngineSwitchIcon(AppConfig.playerType);

				// With playerType 2 the subtitle layout is hidden and the saved subtitle index is
				// applied through the activity; other engines show the layout.
				if (2 == AppConfig.playerType) {
					activity.setSubtitleLayoutVisible(false);
					activity.setSubtitleIndex(ConsoleActivity.subtitleIndex);
				} else {
					activity.setSubtitleLayoutVisible(true);
				}

				if (activity.videoView != null) {

					activity.videoView.setTPlayerListener(new PlayerEventListener(activity, (byte) 0));

					activity.videoView.setVideoPath(ConsoleActivity.playingMediaModel.getPath());

					// Set subtitle display
					if (!AppConfig.isFromNet && activity.subtitleFiles != null && activity.subtitleFiles.length > 0) {
						if (ConsoleActivity.subtitleIndex >= 0 && ConsoleActivity.subtitleIndex < activity.subtitleFiles.length) {
							activity.videoView.setDisplaySubtitle(activity.subtitleFiles[ConsoleActivity.subtitleIndex].getAbsolutePath());
						} else {
							activity.videoView.setDisplaySubtitle(null);
						}
					}
				}
			}
			break;
		case 1033: // F_NotifyPrepared
			// A prepare resets the tick counter and sets the 1002 timeout: 30 ticks for network
			// sources, 10 for local.
			activity.restartCount = 0;
			activity.maxRetries = AppConfig.isFromNet ? 30 : 10;

			// -1 means no position yet, which the 1002 and 1094 paths skip and the 1093 stop check
			// treats as not started.
			activity.remoteStartPosition = -1;

			if (activity.videoView != null) {
				if (!AppConfig.isFromNet && activity.videoView != null) {
					int audioNum = activity.videoView.getAudioStreamNums();

					// The audio stream selector appears only for local media with more than one
					// audio stream, starting at stream 0.
					if (audioNum > 1) {
						activity.audioStreamPanel.setVisibility(View.VISIBLE);
						activity.audioStreamButton.setOnClickListener(new AudioStreamClickListener(activity));
						activity.setAudioStreamIndex(0, audioNum);
						activity.toggleConsoleBar();
					}
				}

				activity.fadeVolumeBrightness();

				ConsoleActivity.enableGesture(activity);

				// A non-seekable source sets the bar maximum to 0 and announces a zero duration;
				// otherwise msg.obj must be a Long holding the duration in ms.
				if (!activity.videoView.canSeek()) {
					TLog.warn("<ConsoleActivity>", "F_NotifyPrepared: duration = 0");
					activity.progressBar.setMax(0);
					PlayerBroadcaster.notifyPlayerPrepared(activity, 0, activity.videoView.getVideoHeight(), activity.videoView.getVideoWidth());
				} else {
					activity.durationMs = (Long) msg.obj;
					TLog.info("<ConsoleActivity>", "F_NotifyPrepared: duration = " + activity.durationMs);

					activity.endTimeText.setText(TimeFormatter.formatDuration(activity.durationMs));

					if (activity.progressBar != null) {
						activity.progressBar.setMax(10000);
					}
					PlayerBroadcaster.notifyPlayerPrepared(activity, (int) (activity.durationMs / 1000), activity.videoView.getVideoHeight(), activity.videoView.getVideoWidth());
				}

				// 通过长度计算路标点
				if (activity.durationMs <= 1000) {
					activity.lastProgress = 0;
					activity.lastSeekTime = 0;
				} else {
					if (activity.durationMs <= 10000) {
						activity.lastProgress = 1000;
						activity.lastSeekTime = 1000;
					} else {
						if (activity.durationMs < 60 * 1000) {
							activity.lastProgress = 1000;
							activity.lastSeekTime = 10000L * ((activity.durationMs / 1000 / 60 + 1) / 10 + 1);
						} else {
							// 调整定时长进度条的该单位到分钟
							activity.lastProgress = 1000L * (activity.durationMs / 1000 / 60 + 1);
							activity.lastSeekTime = 10000L * ((activity.durationMs / 1000 / 60 + 1) / 10 + 1);
						}
					}
				}

				TLog.info("<ConsoleActivity>", "F_NotifyPrepared / FusionField.isContinue is " + AppConfig.isContinue);

				ConsoleActivity.promptProgramType(activity);

				activity.setAudioBackgroundIfNeeded();

				if (activity.playButton != null) {
					int rcId = R.drawable.tp_btn_play;
					// The button shows pause while playing and play otherwise.
					if (activity.videoView.isPlaying()) {
						rcId = R.drawable.tp_btn_pause;
					}
					activity.playButton.setImageResource(rcId);
				}

				activity.videoView.updateMediaInfo();
				if (activity.mediaInfoPopup != null) {
					// 判断底部面板是否显示
					if (activity.consoleBarPopup != null && activity.consoleBarPopup.isShowing()) {
						// With the console bar showing, media info is shown for 5000 in landscape
						// (width above height) and with -1 in portrait.
						if (ConsoleActivity.screenWidth > ConsoleActivity.screenHeight) {
							activity.showMediaInfo(5000);
						} else {
							activity.showMediaInfo(-1);
						}
					}
				}
			}

			activity.lastStartTime = System.currentTimeMillis();
			// delay 100ms
			if (!hasMessages(1002)) {
				TLog.verbose("<ConsoleActivity>", "F_NotifyPrepared launch F_NotifyPlaying");
				sendEmptyMessageDelayed(1002, 100);
			}

			// 更新缓冲提示信息
			if (hasMessages(1021)) {
				removeMessages(1021);
			}
			sendEmptyMessage(1022);
			break;
		case 1022: // F_NotifyDismissLoading
			TLog.info("<ConsoleActivity>", "F_NotifyDismissLoading");

			if (activity.videoView != null) {
				if (activity.loadingLayout != null) {
					activity.loadingLayout.setVisibility(View.GONE);
				}

				if (activity.loadingText != null) {
					activity.loadingText.setText("");
				}

			}

			// Stops the buffering loop even if this message arrives without a prior prepare.
			if (hasMessages(1021)) {
				removeMessages(1021);
			}

			// For network sources, with Settings2.enabled set and a fling button present, device
			// detection through 1090 starts right after loading ends.
			if (AppConfig.isFromNet && com.b.device.Settings2.enabled && activity.flingScreenButton != null) {
				sendEmptyMessage(1090);
			}

			ConsoleActivity.restoreRotate(activity, ConsoleActivity.orientationMode);

			break;

		case 1023: // F_NotifySetBackgroundIfNeed

			// msg.obj carries the previous attempt count; the first message with 0 makes this
			// attempt 1.
			int playTimeSum = (Integer) msg.obj + 1;

			TLog.verbose("<ConsoleActivity>", "F_NotifySetBackgroundIfNeed " + playTimeSum);

			if (activity.videoView != null && activity.audioBackground != null) {

				int videowidthNum = activity.videoView.getVideoSourceWidth();
				int videoheightNum = activity.videoView.getVideoSourceHeight();

				// 已经获取到视频的分辨率
				if (videowidthNum > 0 && videoheightNum > 0) {
					activity.videoView.setPureAudio(false);
				} else {
					activity.videoView.setPureAudio(true);
				}

				if (activity.videoView.isPureAudio()) {
					// While audio-only, attempts 1 to 6 reschedule with delays of 1 to 6 seconds,
					// 21 seconds in all; the seventh attempt shows the audio background.
					if (playTimeSum < 7) {
						if (hasMessages(1023)) {
							removeMessages(1023);
						}

						sendMessageDelayed(Message.obtain(activity.handler, 1023, playTimeSum), playTimeSum * 1000);
					} else {
						if (!activity.audioBackground.isShown()) {
							TLog.debug("<ConsoleActivity>", "audioBackgroud VISIBLE");
							activity.audioBackground.setVisibility(View.VISIBLE);
							activity.setBackgroundBitmap(R.drawable.tp_bg_audio);
						}
					}
				} else {
					// If video size shows up later, the audio background is hidden again.
					if (activity.audioBackground.isShown()) {
						activity.audioBackground.setVisibility(View.GONE);
						TLog.debug("<ConsoleActivity>", "audioBackgroud GONE");
					}
				}
			}
			break;

		case 1024: // F_NotifySetVolume

			// The volume level travels in arg1, not in obj.
			int vol = msg.arg1;

			activity.setVolume(vol);
			break;

		case 1025: // 重新布局视频窗口

			if (activity.videoView != null) {
				// Requests a new layout and redraw, so a change of video size or mode takes
				// effect.
				activity.videoView.requestLayout();

				activity.videoView.invalidate();
			}
			break;

		case 1014: // F_NotifyHidePopup
			if (activity.videoView != null) {
				activity.dismissMediaInfo();
			}
			break;

		case 1015: // F_TooggleConsoleBar
			activity.toggleConsoleBar();
			activity.hideMediaInfoIfNeeded();
			break;

		case 1051: // F_NotifyResumeSuspendedProgram
			TLog.info("<ConsoleActivity>", "F_NotifyResumeSuspendedProgram");

			if (activity.videoView != null && !activity.isFinishing()) {
				// Restarting and seeking to the stored position happen only once the view is
				// prepared and a media model exists.
				if (ConsoleActivity.playingMediaModel != null && activity.videoView.isPrepared()) {
					activity.videoView.start();
					activity.videoView.seekTo(ConsoleActivity.playingMediaModel.getDownloaded());
				}

				if (ConsoleActivity.seekableSuspended) {
					ConsoleActivity.clearSeekableSuspended();
				}

				// After a home press the console bar is shown again if the video is visible, and
				// the flag is cleared so this happens only once per home press.
				if (AppConfig.isHomeClick) {
					TLog.debug("<ConsoleActivity>", "isHomeClick");

					if (activity.consoleBarPopup != null && activity.videoView != null && activity.videoView.isShown()) {
						ConsoleActivity.showConsoleBarDefault(activity);
					}

					if (activity.playButton != null) {

						int rcId = R.drawable.tp_btn_play;
						if (activity.videoView.isPlaying()) {
							rcId = R.drawable.tp_btn_pause;
						}
						activity.playButton.setImageResource(rcId);

					}
					AppConfig.isHomeClick = false;
				} else {
					TLog.debug("<ConsoleActivity>", "!isHomeClick");

					if (activity.playButton != null) {

						int rcId = R.drawable.tp_btn_play;
						if (activity.videoView.isPlaying()) {
							rcId = R.drawable.tp_btn_pause;
						}
						activity.playButton.setImageResource(rcId);

					}
				}
			}
			break;

		case 1053: // F_NotifyStartNewProgram
			TLog.info("<ConsoleActivity>", "F_NotifyStartNewProgram / startProgram(intent_mediamodel)");
			// The old playlist is dropped so a new program does not reuse urls split from the
			// previous path.
			activity.playlistUrls = null;
			activity.playlistIndex = 0;
			activity.startProgram(ConsoleActivity.intentMediaModel);
			break;
		default:
			// Unknown codes are only logged; they still reach the base handler below.
			TLog.verbose("<ConsoleActivity>", "Undefined Message: " + msg.what);
		}

		// The base Handler.handleMessage does nothing, so this call has no effect on the cases
		// above.
		super.handleMessage(msg);
	}

}
