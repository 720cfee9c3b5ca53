/*
 * Runs RemotePlayer's queued commands on its worker thread, calling the owner's PlaybackControl
 * and updating the owner's status only when the call succeeds, except for restart, which marks the
 * player as playing regardless. The codes are 101 play, 102 stop, 103 restart from position 0, 104
 * pause and 105 seek; any other code returns false.
 */
package com.b.device;

import android.os.Handler;
import android.os.Message;

import com.norbelia.android.player.media.TLog;

import java.util.Date;

final class RemotePlayerHandler implements Handler.Callback {
    final RemotePlayer owner;

    RemotePlayerHandler(RemotePlayer remotePlayer) {
        this.owner = remotePlayer;
    }

    @Override
    public final boolean handleMessage(Message msg) {
        boolean handled = true;
        long seekPosition;
        switch(msg.what) {
        case 101:
            TLog.info("<ViRemotePlayer>", "(^@^)-------->procPlay():  RemotePlayControl.setPlayState(STATUS_PLAYING)");
            if(!this.owner.control.setStatus("playing")) {
                TLog.error("<ViRemotePlayer>", "(^@^)-------->procPlay():  RemotePlayControl.setPlayState(STATUS_PLAYING) return error!");
            } else {
                this.owner.status = "playing";
            }
            break;
        case 102:
            TLog.info("<ViRemotePlayer>", "(^@^)-------->stop():  RemotePlayControl.setPlayState(STATUS_STOP)");
            if(!this.owner.control.setStatus("stop")) {
                TLog.error("<ViRemotePlayer>", "(^@^)-------->stop():  RemotePlayControl.setPlayState(STATUS_STOP) return error!");
            } else {
                this.owner.status = "stopped";
            }
            break;
        case 103:
            // A message without a URL is ignored; otherwise the owner's URL is replaced and
            // playback restarts from 0, and status becomes "playing" even if play failed.
            if(msg.obj != null) {
                this.owner.url = (String)msg.obj;
                this.owner.position = 0L;
                TLog.info("<ViRemotePlayer>", "(^@^)-------->start():url=" + this.owner.url + ", position=" + this.owner.position);
                if(!this.owner.control.play(this.owner.url, this.owner.position)) {
                    TLog.error("<ViRemotePlayer>", "(^@^)-------->start():  remote play return error!");
                }

                this.owner.status = "playing";
            }
            break;
        case 104:
            TLog.info("<ViRemotePlayer>", "(^@^)-------->procPause():  RemotePlayControl.setPlayState(STATUS_PAUSE)");
            if(!this.owner.control.setStatus("pause")) {
                TLog.error("<ViRemotePlayer>", "(^@^)-------->procPause():  RemotePlayControl.setPlayState(STATUS_PAUSE) return error!");
            } else {
                this.owner.status = "paused";
            }
            break;
        case 105:
            if(msg.obj != null) {
                seekPosition = ((Long)msg.obj).longValue();
                TLog.info("<ViRemotePlayer>", "(^@^)-------->seek():RemotePlayControl.setPosition(), postion=" + seekPosition);
                // Seeking while paused queues a play through owner.play(), which runs 200 ms
                // later, so the seek itself reaches the device first.
                if("paused".equals(this.owner.status)) {
                    this.owner.play();
                }

                // The position is updated before the remote call, so a failed seek still changes
                // the local position; only a successful seek starts the 2000 ms window that mutes
                // position reports.
                this.owner.position = seekPosition;
                if(!this.owner.control.seek(seekPosition)) {
                    TLog.error("<ViRemotePlayer>", "(^@^)-------->seek():RemotePlayControl.setPosition() return error!");
                } else {
                    this.owner.lastSeekTime = new Date();
                }
            }
            break;
        default:
            // Returning false for unknown codes lets the Handler process them itself.
            handled = false;
        }

        return handled;
    }
}
