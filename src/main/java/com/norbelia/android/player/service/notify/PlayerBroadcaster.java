/*
 * Turns player events into broadcast Intents whose actions start with player., for other
 * components to receive. Each of the six notify methods checks the two AppConfig flags, logs,
 * builds an Intent and sends it through the given context. With a null context the event is still
 * logged but nothing is sent. Only time-update and prepared events carry extras, placed in a
 * Bundle. The static updateCounter is the only state, and only notifyPlayerTimeUpdate uses it.
 */
package com.norbelia.android.player.service.notify;

import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;

import com.norbelia.android.player.cache.AppConfig;
import com.norbelia.android.player.media.TLog;

/**
 * Broadcasts player state changes to interested receivers.
 */
public final class PlayerBroadcaster {

    /**
     * Counts every time update that passes the flag checks, across all callers; it is never reset.
     */
    private static long updateCounter = 0l;

    /**
     * Each notify method returns before logging or sending unless both AppConfig.isFromNet and
     * AppConfig.usePlayUI are true.
     */
    public static void notifyPlayerEnded(ContextWrapper context) {
        if (!AppConfig.isFromNet) {
            return;
        }
        if (!AppConfig.usePlayUI) {
            return;
        }
        TLog.debug("<BrowserHelper>", "notifyPlayerEnded()...");
        Intent intent = new Intent();
        intent.setAction("player.ended");
        if(context!=null)
            context.sendBroadcast(intent);
    }

    public static void notifyPlayerTimeUpdate(ContextWrapper context, int pos) {
        if (!AppConfig.isFromNet) {
            return;
        }
        if (!AppConfig.usePlayUI) {
            return;
        }
        // The first update brings the counter to 1 and is logged, then the 11th, the 21st and so
        // on.
        updateCounter += 1;
        // Only log every tenth update
        if (updateCounter % 10 == 1) {
            TLog.verbose("<BrowserHelper>", "notifyPlayerTimeUpdate()..." + pos);
        }
        Intent intent = new Intent();
        intent.setAction("player.timeupdate");
        Bundle bundle = new Bundle();
        bundle.putInt("currentPosition", pos);
        intent.putExtras(bundle);
        if(context!=null)
            context.sendBroadcast(intent);
    }

    public static void notifyPlayerPrepared(ContextWrapper context, int duration, int videoResolutionHeight, int videoResolutionWidth) {
        if (!AppConfig.isFromNet) {
            return;
        }
        if (!AppConfig.usePlayUI) {
            return;
        }
        TLog.debug("<BrowserHelper>", "notifyPlayerPrepared()..." + duration + ", " + videoResolutionHeight + ", " + videoResolutionWidth);

        // Receivers read videoTag by index: 0 is the duration, 1 the height and 2 the width, in
        // the same order as the parameters.
        int[] videoTag = {duration, videoResolutionHeight, videoResolutionWidth};
        Intent intent = new Intent();
        intent.setAction("player.prepared");
        Bundle bundle = new Bundle();
        bundle.putIntArray("videoTag", videoTag);
        intent.putExtras(bundle);
        if(context!=null)
            context.sendBroadcast(intent);
    }

    public static void notifyPlayerError(ContextWrapper context) {
        if (!AppConfig.isFromNet) {
            return;
        }
        if (!AppConfig.usePlayUI) {
            return;
        }
        // Logged at error level, unlike the other events, which use debug or verbose.
        TLog.error("<BrowserHelper>", "notifyPlayerError()...");
        Intent intent = new Intent();
        intent.setAction("player.error");
        if(context!=null)
            context.sendBroadcast(intent);
    }

    public static void notifyPlayerPlay(ContextWrapper context) {
        if (!AppConfig.isFromNet) {
            return;
        }
        if (!AppConfig.usePlayUI) {
            return;
        }
        TLog.debug("<BrowserHelper>", "notifyPlayerPlay()...");
        Intent intent = new Intent();
        intent.setAction("player.play");
        if(context!=null)
            context.sendBroadcast(intent);
    }

    public static void notifyPlayerPause(ContextWrapper context) {
        if (!AppConfig.isFromNet) {
            return;
        }
        if (!AppConfig.usePlayUI) {
            return;
        }
        TLog.debug("<BrowserHelper>", "notifyPlayerPause()...");
        Intent intent = new Intent();
        intent.setAction("player.pause");
        if(context!=null)
            context.sendBroadcast(intent);
    }
}
