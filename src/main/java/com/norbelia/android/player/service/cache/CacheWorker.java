/*
 * Background loader for one ReferenceCache: it blocks on the cache's key queue, loads each key
 * through loadIfAbsent, and posts Handler messages when a key is loaded and when the queue has run
 * empty. While the shared pause flag is set it only sleeps. An interrupt drains the queue and
 * removes those keys from the map, so a later get can queue them again.
 */
package com.norbelia.android.player.service.cache;

import android.os.Message;

final class CacheWorker extends Thread {
    final ReferenceCache cache;

    CacheWorker(ReferenceCache cache) {
        super();
        this.cache = cache;
    }

    @Override
    public final void run() {
        Object key;
        while(true) {
            try {
                if(!ReferenceCache.isPaused()) {
                    Object nextKey = this.cache.keyQueue.take();
                    this.cache.loadIfAbsent(nextKey);
                    // If stop() interrupted the thread while the load ran, that load is not
                    // announced and the keys still waiting are dropped instead.
                    if(!this.isInterrupted()) {
                        if(this.cache.handler != null) {
                            Message loadedMsg = Message.obtain();
                            // Code 201 carries the loaded key in obj, so the receiver knows which
                            // entry now holds a value.
                            loadedMsg.what = 201;
                            loadedMsg.arg1 = 0;
                            loadedMsg.arg2 = 0;
                            loadedMsg.obj = nextKey;
                            this.cache.handler.sendMessage(loadedMsg);
                        }

                        // The check runs right after a load, so code 202 follows the 201 of
                        // whichever load left the queue empty.
                        if(this.cache.keyQueue.size() == 0 && this.cache.handler != null) {
                            Message doneMsg = Message.obtain();
                            doneMsg.what = 202;
                            doneMsg.arg1 = 0;
                            doneMsg.arg2 = 0;
                            doneMsg.obj = null;
                            this.cache.handler.sendMessage(doneMsg);
                        }
                    } else {
                        // Drop every key still waiting to be loaded
                        while((key = this.cache.keyQueue.poll()) != null) {
                            this.cache.cacheMap.remove(key);
                        }
                    }
                } else {
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException e) {
                        throw e;
                    }
                }
            } catch (InterruptedException e) {
                // take() or the paused sleep was interrupted; removing the keys clears their
                // emptyRef markers so get treats them as new misses.
                while((key = this.cache.keyQueue.poll()) != null) {
                    this.cache.cacheMap.remove(key);
                }
            } finally {
                try {
                    // This 10 ms pause follows every pass, the paused branch included, so the loop
                    // never spins without a break.
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                }
            }
        }
    }
}
