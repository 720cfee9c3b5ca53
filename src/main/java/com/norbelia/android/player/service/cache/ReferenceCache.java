/*
 * Soft-reference cache whose subclasses supply load(). get returns cached values; for a miss it
 * either loads at once or queues the key for a CacheWorker started in the constructor. Each map
 * entry is either a SoftReference to a value or one of two shared sentinels with null referents:
 * emptyRef marks a key waiting in the queue and loadingRef a key being loaded. The static pause
 * flag is shared by every instance, and while it is set get answers with defaultValue instead of
 * cached values.
 */
package com.norbelia.android.player.service.cache;

import android.os.Handler;

import java.lang.ref.SoftReference;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

public abstract class ReferenceCache {
    final Handler handler;
    final ConcurrentHashMap cacheMap;
    final LinkedBlockingQueue keyQueue;
    private final SoftReference emptyRef;
    private final SoftReference loadingRef;
    private long startTime;
    private final Thread worker;
    private static volatile boolean paused;

    public ReferenceCache(Handler handler) {
        this.cacheMap = new ConcurrentHashMap();
        this.keyQueue = new LinkedBlockingQueue();
        this.emptyRef = new SoftReference(null);
        this.loadingRef = new SoftReference(null);
        this.startTime = -1L;
        this.worker = new CacheWorker(this);
        this.handler = handler;
        this.startTime = System.currentTimeMillis();
        this.worker.setDaemon(true);
        this.worker.start();
    }

    abstract Object load(Object key);

    final Object store(Object key, Object value) {
        // A null result is not stored, so the loadingRef put before load() stays and later get
        // calls answer defaultValue for that key.
        if(value == null) {
            value = null;
        } else {
            this.cacheMap.put(key, new SoftReference(value));
        }

        return value;
    }

    public static void setPaused(boolean paused) {
        ReferenceCache.paused = paused;
    }

    public static boolean isSuccessCode(int statusCode) {
        // The range is inclusive: 200 and 299 count as success, 300 does not.
        return statusCode >= 200 && statusCode <= 299 ? true : false;
    }

    public static boolean isPaused() {
        return ReferenceCache.paused;
    }

    public final Object get(Object key) {
        Object soft = null;
        // Within the first three seconds misses are loaded synchronously,
        // afterwards they are queued for the worker thread.
        if(Math.abs(System.currentTimeMillis() - this.startTime) < 3000) {
            SoftReference cacheObjectFirst = (SoftReference)this.cacheMap.get(key);
            if(cacheObjectFirst == null) {
                this.cacheMap.put(key, this.loadingRef);
                soft = this.store(key, this.load(key));
            } else if(cacheObjectFirst != this.emptyRef && cacheObjectFirst != this.loadingRef && !paused) {
                soft = cacheObjectFirst.get();
                if(soft == null) {
                    this.cacheMap.put(key, this.loadingRef);
                    soft = this.store(key, this.load(key));
                }
            } else {
                soft = this.defaultValue();
            }
        } else {
            SoftReference cacheObjectSecond = (SoftReference)this.cacheMap.get(key);
            if(cacheObjectSecond == null) {
                // Marking the key before queuing it makes repeat calls return defaultValue without
                // queuing it twice.
                this.cacheMap.put(key, this.emptyRef);
                this.keyQueue.offer(key);
                // A positive getMaxSize caps the queue. With a cap of 2, queuing a third key
                // removes the oldest queued key from both the queue and the map.
                if(this.getMaxSize() > 0 && this.keyQueue.size() > this.getMaxSize()) {
                    this.cacheMap.remove(this.keyQueue.remove());
                }

                soft = this.defaultValue();
            } else if(cacheObjectSecond == this.emptyRef) {
                soft = this.defaultValue();
            } else if(cacheObjectSecond == this.loadingRef) {
                soft = this.defaultValue();
            } else if(paused) {
                soft = this.defaultValue();
            } else {
                // If the garbage collector has cleared the value, it is reloaded on the caller's
                // thread rather than queued.
                soft = cacheObjectSecond.get();
                if(soft == null) {
                    this.cacheMap.put(key, this.loadingRef);
                    soft = this.store(key, this.load(key));
                }
            }
        }

        return soft;
    }

    /**
     * The default of -1 turns off the queue cap in get; subclasses override this to set a limit.
     */
    int getMaxSize() {
        return -1;
    }

    /**
     * Sentinel entries have null referents, so peek returns null for keys that are queued or
     * loading as well as for absent ones.
     */
    final Object peek(Object key) {
        Object val = null;
        SoftReference cacheObject = (SoftReference)this.cacheMap.get(key);
        if(cacheObject == null) {
            val = null;
        } else {
            val = cacheObject.get();
        }

        return val;
    }

    Object defaultValue() {
        return null;
    }

    /**
     * Called from the worker. A key queued by get holds emptyRef, so peek sees null and the load
     * runs.
     */
    final Object loadIfAbsent(Object key) {
        Object val = this.peek(key);
        if(val == null) {
            this.cacheMap.put(key, this.loadingRef);
            val = this.store(key, this.load(key));
        }

        return val;
    }

    public final void stop() {
        this.worker.interrupt();
    }
}
