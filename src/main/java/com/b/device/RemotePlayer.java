/*
 * Sends play, pause, seek and restart requests to a remote player through a PlaybackControl and
 * keeps a local copy of position and status. Play, pause, seek and stop are debounced: each
 * cancels pending rival messages and queues one 200 ms later on a worker thread, where
 * RemotePlayerHandler makes the remote call. start calls the control at once on the caller's
 * thread. When given a DeviceManager, it registers as that manager's PlayerListener and forwards
 * status and filtered position reports to a PlaybackListener.
 */
package com.b.device;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.b.a.a.api.PlaybackControl;
import com.b.a.a.impl.PlayControlSender;
import com.norbelia.android.player.media.TLog;

import java.util.Date;

public final class RemotePlayer implements PlayerListener {
    /**
     * Position, status, seek time, URL and control are package-visible because RemotePlayerHandler
     * reads and writes them from the worker thread.
     */
    long position;
    String status;
    /**
     * Set only after a successful remote seek; while it is less than 2000 ms old, position reports
     * are not forwarded.
     */
    Date lastSeekTime;
    String url;
    PlaybackControl control;
    private PlaybackListener listener;
    /**
     * Shared by all instances; building a new player quits the previous player's thread.
     */
    private static HandlerThread thread = null;
    private Handler handler;
    private Handler.Callback callback = new RemotePlayerHandler(this);

    public RemotePlayer() {
        this((DeviceManager)null);
    }

    public RemotePlayer(DeviceManager deviceManager) {
        this.lastSeekTime = null;
        if(thread != null) {
            thread.quit();
            thread = null;
        }

        thread = new HandlerThread(this.getClass().getName());
        if(!thread.isAlive()) {
            thread.start();
        }

        this.handler = new Handler(thread.getLooper(), this.callback);
        this.control = new PlayControlSender();
        if(deviceManager != null) {
            deviceManager.setPlayerListener(this);
        }

    }


    /**
     * status changes at once; removing both 101 and 104 means only the last of a quick play/pause
     * sequence reaches the device, so pause then play within 200 ms sends only 101.
     */
    public final void play() {
        this.status = "playing";
        this.handler.removeMessages(101);
        this.handler.removeMessages(104);
        this.handler.sendEmptyMessageDelayed(101, 200L);
    }

    @Override
    public final void reportPosition(long pos) {
        // Every report updates position, even when it is not forwarded.
        this.position = pos;
        if(this.listener != null && !"paused".equals(this.status)) {
            // Ignore position reports for 2 s after a seek
            if(this.lastSeekTime != null && (new Date()).getTime() - this.lastSeekTime.getTime() < 2000L) {
                return;
            }

            this.listener.reportPosition(this.position);
        }

        // Reached on the first report that is forwarded or that arrives while paused, which ends
        // the seek window. For a seek at t=0, a report at 1500 ms is dropped and keeps the window,
        // while one at 2100 ms is forwarded and clears it.
        if(this.lastSeekTime != null) {
            this.lastSeekTime = null;
        }

    }

    public final void setListener(PlaybackListener playbackListener) {
        this.listener = playbackListener;
    }

    @Override
    public final void reportStatus(String status) {
        this.status = status;
        if(this.listener != null) {
            this.listener.reportStatus(this.status);
        }

    }

    /**
     * Unlike play and pause, this calls the control directly; on failure status keeps its old
     * value and false is returned.
     */
    public final boolean start(String url, long pos) {
        this.url = url;
        this.position = pos;
        TLog.info("<ViRemotePlayer>", "(^@^)-------->start():url=" + this.url + ", position=" + this.position);
        boolean result = true;
        if(!this.control.play(this.url, this.position)) {
            TLog.error("<ViRemotePlayer>", "(^@^)-------->start():  remote play return error!");
            result = false;
        } else {
            this.status = "playing";
        }

        return result;
    }

    public final void pause() {
        this.status = "paused";
        this.handler.removeMessages(101);
        this.handler.removeMessages(104);
        this.handler.sendEmptyMessageDelayed(104, 200L);
    }

    /**
     * Only the last seek within 200 ms is sent; the position travels boxed in the message.
     */
    public final void seek(long pos) {
        this.handler.removeMessages(105);
        this.handler.sendMessageDelayed(Message.obtain(this.handler, 105, Long.valueOf(pos)), 200L);
    }

    /**
     * Cancels every pending play, pause, 102 and 103 before queuing 103 with the current URL.
     */
    public final void stop() {
        this.status = "playing";
        this.handler.removeMessages(101);
        this.handler.removeMessages(104);
        this.handler.removeMessages(102);
        this.handler.removeMessages(103);
        // The URL is read now, not when the message runs; if it is null, the handler ignores the
        // message.
        this.handler.sendMessageDelayed(Message.obtain(this.handler, 103, this.url), 200L);
    }

    public final long getPosition() {
        return this.position;
    }

    public final String getStatus() {
        // A player that has never had a status reports, and keeps, "loading".
        if(this.status == null) {
            this.status = "loading";
        }

        return this.status;
    }
}
