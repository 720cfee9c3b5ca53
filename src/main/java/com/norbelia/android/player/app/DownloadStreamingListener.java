/*
 * Handles the download button for network media. onClick derives a file name, a download mode and
 * a target file, stores them on the activity, then dispatches on ConsoleActivity.savedVideoHeight
 * read as a task status: 2 goes to onSuccess, 3 to 5 (and 1 when savedVideoWidth is at least 0) go
 * to showStatusDialog, and anything else goes to onDefault. The two dialog methods weigh free
 * storage against a required size and either toast a warning or open a dialog wired to the
 * activity's listeners. onSuccess falls back to onDefault when the file is missing. The dialogs
 * need downloadedFile and downloadMode to be non-null, and onClick assigns both before
 * dispatching.
 */
package com.norbelia.android.player.app;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Toast;

import com.norbelia.android.player.cache.AppConfig;
import com.norbelia.android.player.cache.DownloadSettings;
import com.norbelia.android.player.service.download.DownloadHelper;
import com.norbelia.android.player.media.DeviceCompat;
import com.norbelia.android.player.media.FileInfo;
import com.norbelia.android.player.media.MimeTypeRegistry;
import com.norbelia.android.player.media.TLog;
import com.norbelia.android.player.media.UrlUtil;

import java.io.File;

@SuppressWarnings("unused")
final class DownloadStreamingListener implements View.OnClickListener {

    /**
     * Same tag string as the other console listeners, so all their log lines share one tag.
     */
    private static final String TAG = "<ConsoleActivity>";

    /**
     * The activity whose fields hold the shared download state (downloadedFile, downloadFileName,
     * downloadMode, videoView); set once by the constructor.
     */
    final ConsoleActivity activity;

    /**
     * constructor
     */
    private DownloadStreamingListener(ConsoleActivity activity) {
        this.activity = activity;
    }

    /**
     * The byte argument is not read; this package-visible constructor just delegates to the
     * private one.
     */
    DownloadStreamingListener(ConsoleActivity activity, byte marker) {
        this(activity);
    }

    /**
     * on media downloaded, include real-time success
     */
    private void onSuccess() {
        TLog.verbose(TAG, "DownloadStreamingBtn / onSuccess()...");

        if (this.activity.downloadedFile!=null && this.activity.downloadedFile.isFile()) {
            ConsoleActivity.showDownloadCompleteDialog(activity);
        } else {
            // the downloaded file is missing: reset the task and start over
            ConsoleActivity.resetPlaybackState();
            this.activity.setDownloadStatus(-1, 0);
            DownloadHelper.notifyTask(this.activity, "clear", this.activity.videoView.mUri);
            String notification = this.activity.getString(R.string.tp_status_file_not_exits,
                    this.activity.downloadFileName);
            Toast.makeText(this.activity.getApplicationContext(), notification, Toast.LENGTH_SHORT)
                    .show();
            // rollback
            this.onDefault(ConsoleActivity.savedVideoHeight);
        }
    }

    /**
     * on default before downloading, included default or estimate cost before task start.
     * 
     * @param status type
     */
    private void onDefault(int status) {
        TLog.verbose(TAG, "DownloadStreamingBtn / onDefault()..." + status);

        File storageDir = DeviceCompat.getBestStorageDir();

        // Get the number of available bytes on the file system.
        long totalFreeSpace = DeviceCompat.getAvailableSpace(storageDir);
        TLog.debug(TAG, "total free space: " + FileInfo.formatSize(totalFreeSpace));

        // downloaded length via streaming
        long downloadedSize = ConsoleActivity.resumePosition;
        // Only a positive resumePosition reserves space: free space loses that amount plus
        // DownloadSettings.minFreeSpace and is clamped at 0. For example, 1000 MB free, 300 MB
        // resumed and a 100 MB minimum leave 600 MB; with 950 MB resumed the result would go
        // negative and is clamped to 0.
        if (downloadedSize > 0) {
            TLog.debug(TAG, "required for downloading: " + FileInfo.formatLength(downloadedSize));

            // overplus free space for estimated finish prompt
            totalFreeSpace = totalFreeSpace - downloadedSize - DownloadSettings.minFreeSpace;
            if (totalFreeSpace < 0) {
                totalFreeSpace = 0;
            }
        }

        // show formatted free space
        String formattedFreeSpace = FileInfo.formatSize(totalFreeSpace);
        if (downloadedSize > 0) {
            TLog.debug(TAG, "so available free space: " + formattedFreeSpace);
        }

        // show formatted estimated download height
        long modifiedHeight = DownloadSettings.maxCacheSize;
        // The required size defaults to DownloadSettings.maxCacheSize and is replaced by
        // DownloadService.estimateTrafficCost only for a seekable video. getDuration() is divided
        // by 1000 first, so 120000 is passed as 120, together with the video's width, height, URI
        // and AppConfig.siteType.
        if (this.activity.videoView!=null && this.activity.videoView.canSeek()) {
            long duration = this.activity.videoView.getDuration();
            modifiedHeight = DownloadService.estimateTrafficCost(duration / 1000,
                    this.activity.videoView.getVideoWidth(),
                    this.activity.videoView.getVideoHeight(), this.activity.videoView.mUri,
                    AppConfig.siteType);
        }
        String formattedEstimatedHeight = FileInfo.formatLength(modifiedHeight);

        // Uses the adjusted free space, so with 600 MB left and an estimate of 700 MB only the
        // warning toast appears.
        if (totalFreeSpace < modifiedHeight) {
            String msg = this.activity.getString(
                    R.string.tp_notify_download_failed_free_sd_card_below_requirement,
                    formattedEstimatedHeight, formattedFreeSpace);
            TLog.warn(TAG, msg);
            Toast.makeText(PlayerLauncher.appContext, msg, Toast.LENGTH_LONG).show();
        } else {
            // If either downloadedFile or downloadMode is null, nothing further is shown.
            if (this.activity.downloadedFile!=null && this.activity.downloadMode!=null) {
                String pureExtention = UrlUtil.getFileExtension(this.activity.downloadFileName);
                MimeTypeRegistry mimeTypeRegistry = MimeTypeRegistry.getInstance();
                String mimeType = mimeTypeRegistry.getMimeType(pureExtention);

                // An existing file skips the dialog and goes straight to playback through
                // onSuccess.
                if (this.activity.downloadedFile.isFile()) {
                    // play with download file / remove notification / re-play
                    this.onSuccess();
                } else if (mimeType!=null && !mimeType.startsWith("audio") && !mimeType.startsWith("video")) {
                    // Reached only for a non-null type that starts with neither audio nor video;
                    // the toast lists the file name and source URI and no task is started. A null
                    // type falls through to the confirmation dialog.
                    String notificationStr = this.activity.getString(R.string.tp_notify_download_fail_invalid_url);

                    notificationStr += "\n"
                            + this.activity.getString(R.string.tp_snapshot_filename,
                                    this.activity.downloadedFile.getName());
                    notificationStr += "\n"
                            + this.activity.getString(R.string.tp_snapshot_download_from,
                                    this.activity.videoView.mUri);

                    Toast.makeText(PlayerLauncher.appContext, notificationStr, Toast.LENGTH_SHORT).show();
                } else {
                    // full speed request downloading streaming video through confirm interface
                    int iconId = android.R.drawable.ic_menu_save;
                    int titleId = R.string.tp_dialog_download_streaming;
                    String message = this.activity.getString(
                            R.string.tp_dialog_download_streaming_message, formattedFreeSpace,
                            formattedEstimatedHeight);
                    // The message passes free space first and the estimate second, the reverse of
                    // the low-space warning. The positive full-speed button runs
                    // activity.exitListener and the neutral silent button runs
                    // activity.retryListener. The negative button has no listener, so it only
                    // dismisses the dialog.
                    new AlertDialog.Builder(this.activity)
                            .setTitle(titleId)
                            .setIcon(iconId)
                            .setMessage(message)
                            .setPositiveButton(
                                    R.string.tp_dialog_download_streaming_with_full_speed,
                                    this.activity.exitListener)
                            .setNeutralButton(R.string.tp_dialog_download_streaming_execute_silently,
                                    this.activity.retryListener)
                            .setNegativeButton(R.string.tp_dialog_download_ignore_it, null).show();
                }
            }
        }
    }

    /**
     * process / wait / pause / fail with task
     * 
     * @param status type
     */
    private void showStatusDialog(int status) {
        TLog.verbose(TAG, "DownloadStreamingBtn / onProcessingOrWaitOrPauseOrFail()..." + status);

        File storageDir = DeviceCompat.getBestStorageDir();

        // Get the number of available bytes on the file system.
        long totalFreeSpace = DeviceCompat.getAvailableSpace(storageDir);
        TLog.debug(TAG, "total free space: " + FileInfo.formatSize(totalFreeSpace));

        // downloaded length via streaming
        long downloadedSize = ConsoleActivity.resumePosition;
        // Same reservation as onDefault: 500 MB free, 200 MB resumed and a 100 MB minimum leave
        // 200 MB.
        if (downloadedSize > 0) {
            TLog.debug(TAG, "required for downloading: " + FileInfo.formatLength(downloadedSize));

            // overplus free space for estimated finish prompt
            totalFreeSpace = totalFreeSpace - downloadedSize - DownloadSettings.minFreeSpace;
            if (totalFreeSpace < 0) {
                totalFreeSpace = 0;
            }
        }

        // show formatted free space
        String formattedFreeSpace = FileInfo.formatSize(totalFreeSpace);
        if (downloadedSize > 0) {
            TLog.debug(TAG, "so available free space: " + formattedFreeSpace);
        }

        // received over-head and passed bytes
        long received = ConsoleActivity.savedTimestamp;
        long passed = ConsoleActivity.savedElapsed;
        String formattedReceived = FileInfo.formatLength(received);
        String formattedPassed = FileInfo.formatLength(passed);

        if (this.activity.downloadedFile!=null && this.activity.downloadMode!=null) {

            String percentage = "";
            if (ConsoleActivity.savedVideoWidth > 0) {
                percentage += ConsoleActivity.savedVideoWidth;
                percentage += "%";
            }

            switch (status) {
            case 4:
            case 5:
                // For pause or fail, savedElapsed is the required amount and is also the value
                // shown in the warning. With 200 MB free and 250 MB needed, the low-space toast
                // replaces the dialog.
                if (totalFreeSpace < ConsoleActivity.savedElapsed) {
                    String msg = this.activity.getString(
                            R.string.tp_notify_download_failed_free_sd_card_below_requirement,
                            formattedPassed, formattedFreeSpace);
                    TLog.warn(TAG, msg);
                    Toast.makeText(PlayerLauncher.appContext, msg, Toast.LENGTH_LONG).show();
                } else {
                    String message;
                    // Only the message text depends on 4 versus 5. Both statuses get the same
                    // buttons: resume runs activity.continueListener and cancel runs
                    // activity.cancelDownloadListener.
                    if (5 == status) {
                        message = this.activity.getString(
                                R.string.tp_dialog_download_streaming_message_on_fail,
                                formattedReceived, formattedPassed, formattedFreeSpace);
                    } else {
                        message = this.activity.getString(
                                R.string.tp_dialog_download_streaming_message_on_pause,
                                formattedReceived, formattedPassed, formattedFreeSpace);
                    }

                    int iconId = android.R.drawable.ic_menu_save;
                    int titleId = R.string.tp_dialog_download_streaming;
                    new AlertDialog.Builder(this.activity)
                            .setTitle(titleId)
                            .setIcon(iconId)
                            .setMessage(message)
                            .setPositiveButton(R.string.tp_dialog_download_streaming_resume,
                                    this.activity.continueListener)
                            .setNeutralButton(R.string.tp_dialog_download_streaming_cancel,
                                    this.activity.cancelDownloadListener)
                            .setNegativeButton(R.string.tp_dialog_download_ignore_it, null).show();
                }

                break;
            default:
                // Any other status gets the processing dialog, and no free-space check applies.
                // Its positive pause button is wired to activity.switchEngineListener, and its
                // cancel button shares cancelDownloadListener with the resume dialog.
                int iconId = android.R.drawable.ic_menu_save;
                int titleId = R.string.tp_dialog_download_streaming;
                String message = this.activity.getString(
                        R.string.tp_dialog_download_streaming_message_on_processing,
                        formattedReceived, formattedPassed, formattedFreeSpace);
                new AlertDialog.Builder(this.activity)
                        .setTitle(titleId)
                        .setIcon(iconId)
                        .setMessage(message)
                        .setPositiveButton(R.string.tp_dialog_download_streaming_pause,
                                this.activity.switchEngineListener)
                        .setNeutralButton(R.string.tp_dialog_download_streaming_cancel,
                                this.activity.cancelDownloadListener)
                        .setNegativeButton(R.string.tp_dialog_download_ignore_it, null).show();

                break;
            }
        }
    }

    /**
     * Connect to the service to download video.
     */
    @Override
    public final void onClick(View v) {
        if (!this.activity.isLocalSource())
            return;

        String msg = null;

        if (this.activity.videoView!=null && this.activity.videoView.mUri!=null && ConsoleActivity.playingMediaModel!=null) {
            if (!DeviceCompat.isExternalMounted()) {
                Toast.makeText(PlayerLauncher.appContext, R.string.tp_notify_download_failed_no_sd_card, Toast.LENGTH_SHORT)
                        .show();
            } else if (this.activity.videoView.isBtv()) {
                ConsoleActivity.prompt(this.activity,
                        this.activity.getString(R.string.tp_notify_btv_cant_download));
            } else {

                // Everything below runs only for network media; for other media the click ends
                // here with no message.
                if (AppConfig.isFromNet) {
                    // reset the key of the url if it changed
                    String tmpKeyOfUrl = UrlUtil.getSiteTypeAlt(this.activity.videoView.mUri);

                    // A null or unchanged key leaves AppConfig.siteType as it was. The update must
                    // come before playMode is chosen below, because that reads AppConfig.siteType
                    // again.
                    if (tmpKeyOfUrl!=null && !tmpKeyOfUrl.equals(AppConfig.siteType)) {
                        AppConfig.siteType = tmpKeyOfUrl;
                    }
                    String keyOfUrl = AppConfig.siteType;

                    // title of the media, made safe for a file name
                    String displayTitle = this.activity.getDisplayUri();

                    if (displayTitle==null || displayTitle.length()<=0) {
                        // nothing to do
                    } else {
                        TLog.verbose("<UrlUtil>", "original title=(" + displayTitle + ")");

                        // Removes spaces, U+3000, tabs and line breaks, and turns . \ / : * ? " <
                        // > | into underscores; for example "My Show: Ep.1" becomes "MyShow_Ep_1".
                        displayTitle = displayTitle.trim().replace(" ", "")
                                .replace("\u3000", "").replace("\t", "").replace("\n", "")
                                .replace("\r", "").replace(".", "_").replace("\\", "_")
                                .replace("/", "_").replace(":", "_").replace("*", "_")
                                .replace("?", "_").replace("\"", "_").replace("<", "_")
                                .replace(">", "_").replace("|", "_");

                        TLog.verbose("<UrlUtil>", "transformed title=(" + displayTitle + ")");
                    }

                    String hostTitle = UrlUtil.getHost(this.activity.videoView.mUri);

                    if (hostTitle!=null && hostTitle.length()>0) {

                        TLog.verbose("<UrlUtil>", "original host=(" + hostTitle + ")");

                        // Same cleanup for the host, so a.b.c becomes a_b_c and can be compared
                        // with the cleaned title below.
                        hostTitle = hostTitle.trim().replace(" ", "")
                                .replace("\u3000", "").replace("\t", "").replace("\n", "")
                                .replace("\r", "").replace(".", "_").replace("\\", "_")
                                .replace("/", "_").replace(":", "_").replace("*", "_")
                                .replace("?", "_").replace("\"", "_").replace("<", "_")
                                .replace(">", "_").replace("|", "_");

                        TLog.verbose("<UrlUtil>", "transformed host=(" + hostTitle + ")");
                    }

                    // 1. decide final title
                    String fileTitle = hostTitle;
                    // The title wins when it is non-empty and differs from the cleaned host.
                    // Otherwise a non-empty key with a '/' after its first character supplies the
                    // part before its last '/', with slashes turned into underscores, so key
                    // abc/def/m3u8 gives abc_def. If neither applies, the cleaned host is kept.
                    if (displayTitle!=null && displayTitle.length()>0 && !displayTitle.equals(hostTitle)) {
                        fileTitle = displayTitle;
                    } else if (keyOfUrl!=null && keyOfUrl.length()>0) {
                        TLog.verbose("<UrlUtil>", "identify: " + keyOfUrl);

                        // prefix of key's suffix
                        int suffixIndex = keyOfUrl.lastIndexOf('/');
                        String keyPrefix = suffixIndex > 0 && suffixIndex < keyOfUrl.length()
                                ? keyOfUrl.substring(0, suffixIndex) : null;
                        if (keyPrefix != null) {
                            fileTitle = keyPrefix.replace("/", "_");
                        }
                    }

                    // 2. decide final extention
                    String extension = null;
                    // The extension is the key's text after its last '/', with m3u8 mapped to ts,
                    // so abc/def/m3u8 gives ts. A key ending in '/' yields an empty string rather
                    // than null, so the fallbacks below are skipped and the name gets no suffix.
                    if (keyOfUrl!=null) {
                        // suffix of key's suffix
                        int suffixIndex = keyOfUrl.lastIndexOf('/');
                        if (suffixIndex > 0 && suffixIndex < keyOfUrl.length()) {
                            extension = keyOfUrl.substring(suffixIndex + 1);
                        }

                        if ("m3u8".equals(extension)) {
                            extension = "ts";
                        }
                    }

                    // With no usable key, an m3u8 stream still gets ts, and any other URL takes
                    // the extension from the URI itself.
                    if (extension == null) {
                        if (UrlUtil.isM3u8Stream(keyOfUrl, this.activity.videoView.mUri)) {
                            extension = "ts";
                        } else {
                            // suffix of url's suffix
                            extension = UrlUtil.getFileExtension(this.activity.videoView.mUri);
                        }
                    }

                    // The file name joins the title, an underscore, the hex form of the cleaned
                    // URL's hashCode and this dotted lower-case suffix. For example, title
                    // abc_def, hash 255 and extension TS give abc_def_ff.ts, and a negative hash
                    // prints as eight hex digits. downloadMode then becomes proxy for an m3u8
                    // stream and direct otherwise.
                    String lowerCasedExtention = "";
                    if (extension != null && extension.length() != 0) {
                        lowerCasedExtention = "." + extension.toLowerCase();
                    }

                    // 3. decide final filename
                    this.activity.downloadFileName = fileTitle + "_"
                            + Integer.toHexString(UrlUtil.cleanUrl(this.activity.videoView.mUri, keyOfUrl).hashCode())
                            + lowerCasedExtention;

                    // decide download category
                    this.activity.downloadMode = UrlUtil.isM3u8Stream(AppConfig.siteType, this.activity.videoView.mUri) ? "proxy"
                            : "direct";

                    // local file of download
                    String downloadFile = null;
                    File externalStorageDir = DeviceCompat.getBestStorageDir();

                    if (externalStorageDir!=null && externalStorageDir.isDirectory()) {
                        // [{storage}/TTDownload]
                        File baseDownloadDir = new File(externalStorageDir.getAbsolutePath()
                                + "/TTDownload");
                        if (!baseDownloadDir.isDirectory()) {
                            baseDownloadDir.mkdirs();
                        }

                        // [{storage}/TTDownload/multimedia]
                        File downloadDir = new File(externalStorageDir.getAbsolutePath()
                                + "/TTDownload/multimedia/");
                        if (!downloadDir.isDirectory()) {
                            downloadDir.mkdirs();
                        }

                        downloadFile = downloadDir.getAbsolutePath() + File.separator
                                + this.activity.downloadFileName;
                    }

                    // A null downloadedFile makes both dialog methods skip their dialogs and sends
                    // onSuccess down its reset path.
                    this.activity.downloadedFile = downloadFile!=null ? new File(downloadFile) : null;

                    TLog.debug(TAG, "keyOfUrl = " + AppConfig.siteType + ", name= "
                            + this.activity.downloadFileName + ", mothed = " + this.activity.downloadMode);

                    // savedVideoHeight is read as the task status here. Status 1 reaches the
                    // status dialog only when savedVideoWidth is at least 0, and for 1 or 3 that
                    // dialog takes its processing branch. Status 2 goes to onSuccess, and any
                    // value outside 1 to 5, such as 0 or -1, starts through onDefault. msg is used
                    // only in the log line below.
                    switch (ConsoleActivity.savedVideoHeight) {
                    case 1:
                        if (ConsoleActivity.savedVideoWidth >= 0) {
                            String percentage = "";
                            percentage += ConsoleActivity.savedVideoWidth;
                            percentage += "%";

                            msg = ""+percentage;
                            this.showStatusDialog(ConsoleActivity.savedVideoHeight);
                        }
                        break;
                    case 2:
                        msg = PlayerLauncher.appContext.getString(R.string.tp_console_prompt_download_success);
                        this.onSuccess();
                        break;
                    case 3:
                        msg = PlayerLauncher.appContext.getString(R.string.tp_console_prompt_download_wait);
                        this.showStatusDialog(ConsoleActivity.savedVideoHeight);
                        break;
                    case 4:
                        msg = PlayerLauncher.appContext.getString(R.string.tp_console_prompt_download_pause);
                        this.showStatusDialog(ConsoleActivity.savedVideoHeight);
                        break;
                    case 5:
                        msg = PlayerLauncher.appContext.getString(R.string.tp_console_prompt_download_fail);
                        this.showStatusDialog(ConsoleActivity.savedVideoHeight);
                        break;
                    default:
                        // default of start download task
                        msg = ""+ConsoleActivity.savedVideoHeight;
                        this.onDefault(ConsoleActivity.savedVideoHeight);
                        break;
                    }

                    TLog.verbose(TAG, "DownloadStreamingBtn / onClick() " + msg);
                }
            }
        } else {
            TLog.warn(TAG, "DownloadStreamingBtn / onClick() / invalid param");
        }

    }

}
