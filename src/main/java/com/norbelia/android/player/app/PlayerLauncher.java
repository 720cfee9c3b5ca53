package com.norbelia.android.player.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import com.norbelia.android.player.cache.AppConfig;
import com.norbelia.android.player.crash.CrashReporter;
import com.norbelia.android.player.index.LocalPlaySettings;
import com.norbelia.android.player.index.NetworkPlaySettings;
import com.norbelia.android.player.index.Prefs;
import com.norbelia.android.player.media.DeviceCompat;
import com.norbelia.android.player.media.FileInfo;
import com.norbelia.android.player.media.TLog;

import dalvik.system.VMRuntime;

import java.io.File;

public final class PlayerLauncher
{
    /**
     * Set by init, which stores null when given a null Context; the API-level failure path leaves
     * the stored context in place.
     */
    public static Context appContext = null;

    /**
     * 播放文件
     * @param activity 响应调用的Activity
     * @param video 文件
     */
    public static void playFile(Activity activity, File video)
    {
        // video must not be null, because its name is read for this log before anything else. The
        // Prefs defaults appear only in the log; the call below passes 0 for both using and from.
        TLog.info("<TPlayer>", "play(" + video.getName() + "), default setting (using:" + Prefs.localPlayUsing
                + ", from:" + Prefs.localPlayFrom + ")");

        PlayerLauncher.playFileWithSettings(activity, video, 0, 0);
    }

    /**
     * 按指定参数播放文件
     * @param activity 响应调用的Activity
     * @param video 文件
     * @param using 播放方式，使用默认值启动参见{@link #playFile(Activity, File)}
     * @param from 起始位置，使用默认值启动参见{@link #playFile(Activity, File)}
     */
    public static void playFileWithSettings(Activity activity, File video, int using, int from)
    {
        TLog.info("<TPlayer>", "play(" + video.getName() + ", " + using + ", " + from
                + "), default setting (using:" + Prefs.localPlayUsing + ", from:" + Prefs.localPlayFrom + ")");

        Uri url = Uri.fromFile(video);
        Bundle attachInfo = new Bundle();
        attachInfo.putInt("using", using);
        attachInfo.putInt("from", from);

        // Local files are started with usePlayUI false, whereas playWithTitle passes true.
        playWithIntent(activity, url, attachInfo, false);
    }

    /**
     * 按指定标题播放地址
     * @param activity 响应调用的Activity
     * @param url 地址
     * @param userTitle 标题，可为null
     */
    public static void playWithTitle(Activity activity, Uri url, String userTitle)
    {
        TLog.info("<TPlayer>", "play(" + url + ", " + userTitle + ")");

        Bundle attachInfo = new Bundle();
        // Without a title the bundle stays empty but is still attached to the intent.
        if (userTitle != null)
        {
            attachInfo.putString("title", userTitle);
        }

        playWithIntent(activity, url, attachInfo, true);
    }

    /**
     * 根据调用信息跳转
     * @param activity 响应调用的Activity
     * @param url 地址
     * @param attachInfo 附加信息
     * @param usePlayUI 播放界面标志
     */
    private static void playWithIntent(Activity activity, Uri url, Bundle attachInfo, boolean usePlayUI)
    {
        // A null activity makes the whole call do nothing, so AppConfig.usePlayUI also stays
        // unchanged.
        if (activity != null)
        {
            TLog.info("<TPlayer>", "play()..." + url + ", " + attachInfo + ", " + usePlayUI);

            // The flag lives in a shared static rather than in the intent, so whatever reads it
            // sees the value from the latest call.
            AppConfig.usePlayUI = usePlayUI;

            Intent intent = new Intent(activity, ConsoleActivity.class);

            // A null url leaves the intent without data; the action is still ACTION_VIEW.
            if (url != null)
            {
                intent.setData(url);
            }

            if (attachInfo != null)
            {
                intent.putExtras(attachInfo);
            }

            intent.setAction(Intent.ACTION_VIEW);
            activity.startActivity(intent);
        }
    }

    /**
     * 初始化
     * @param applicationContext 应用的Context
     */
    public static void init(Context applicationContext)
    {
        TLog.info("<TPlayer>", "init()...forceDebug = false");

        // A null Context aborts before any setup, so AppConfig.initialized is left as it was.
        if (applicationContext == null)
        {
            appContext = null;
            TLog.warn("<TPlayer>", "init() / " + "failed: invalid Context");
            return;
        }

        appContext = applicationContext;

        // 检查SDK版本，不低于API 5
        if (Build.VERSION.SDK_INT < 5)
        {
            // Below API 5 the combined message is logged and toasted, and init returns before
            // crash reporting, preferences or the initialized flag are set.
            String errmsg = appContext.getString(R.string.tp_err_incompatible_exit)
                    + appContext.getString(R.string.tp_err_incompatible_api_version_not_enough);
            TLog.error("<TPlayer>", "init() / " + errmsg);

            Toast.makeText(appContext, errmsg, Toast.LENGTH_LONG).show();

            return;
        }
        
        CrashReporter.getInstance().register();
        TLog.warn("<TPlayer>", "init() / " + "CrashHandler init OK");

        AppVersion.init();

        // Logging is widened with TLog.enableAll only when the version tag flag equals "1"; a null
        // flag simply fails the equals check.
        if ("1".equals(AppVersion.getTagFlag()))
        {
            TLog.enableAll();
        }

        DeviceCompat.detectCompatibility();
        TLog.warn("<TPlayer>", "init() / " + "detectCompatibility OK");

        // 调整堆利用率并设置最小堆大小（4MB）
        VMRuntime.getRuntime().setTargetHeapUtilization(0.75f);
        // 4194304 bytes is 4 × 1024 × 1024, the 4 MB that the next log line prints through
        // FileInfo.formatSize.
        VMRuntime.getRuntime().setMinimumHeapSize(4194304L);
        TLog.warn("<TPlayer>", "onCreate()/setMinimumHeapSize to "
                + FileInfo.formatSize(4194304L));

        // Prefs.init receives the stored context before any of the Prefs load calls below run.
        Prefs.init(appContext);
        TLog.warn("<TPlayer>", "init() / " + "Prefs.init OK");

        Prefs.loadPlaybackByApp();
        Prefs.loadSubtitleByApp();
        Prefs.loadAdvanceByApp();
        Prefs.loadIndexAllType();
        TLog.warn("<TPlayer>", "init() / " + "Prefs.load by app OK");

        FileInfo.init(appContext);
        TLog.warn("<TPlayer>", "init() / " + "FileInfo.init OK");

        // 本地/网络播放默认参数
        LocalPlaySettings.load();
        NetworkPlaySettings.load();
        TLog.warn("<TPlayer>", "init() / " + "load play settings OK");

        // Both device values go only to the verbose log, printed in hexadecimal.
        TLog.verbose("<TPlayer>", "init() / "
                + "getImeiEsn: " + Integer.toHexString(DeviceCompat.getImeiEsn(appContext))
                + ", getWifiEsn: " + Integer.toHexString(DeviceCompat.getWifiEsn(appContext)));
        
        // 初始化正常结束
        AppConfig.initialized = true;
        // initialized is set only when control reaches this point after every step above;
        // usePlayUI is set back to true here.
        AppConfig.usePlayUI = true;
    }
}
