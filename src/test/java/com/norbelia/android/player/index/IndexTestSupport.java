package com.norbelia.android.player.index;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.norbelia.android.player.app.PlayerLauncher;
import com.norbelia.android.player.media.DeviceCompat;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

/** Storage, files and message capture shared by the Index tests. */
public final class IndexTestSupport {
    /** The messages a screen would get, in the order they came. */
    public static final class Recorder extends Handler {
        public final List<Integer> codes = new CopyOnWriteArrayList<>();
        public final List<Object> objects = new CopyOnWriteArrayList<>();

        public Recorder() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            codes.add(msg.what);
            objects.add(msg.obj);
        }

        /** Runs the main looper until the code has come, for at most the given seconds. */
        public boolean await(int code, int seconds) throws InterruptedException {
            long end = System.currentTimeMillis() + seconds * 1000L;
            while (System.currentTimeMillis() < end) {
                ShadowLooper.idleMainLooper();
                if (codes.contains(code)) {
                    return true;
                }
                Thread.sleep(20);
            }
            return false;
        }
    }

    private IndexTestSupport() {
    }

    /** Mounts the external storage with free room, as on a device, and returns its folder. */
    public static File mountStorage() {
        PlayerLauncher.appContext = RuntimeEnvironment.getApplication();
        // An unmounted call makes DeviceCompat forget the folder of an earlier test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        DeviceCompat.getBestStorageDir();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File dir = Environment.getExternalStorageDirectory();
        dir.mkdirs();
        ShadowStatFs.registerStats(dir, 262144, 131072, 131072);
        return dir;
    }

    /** A file of the given length in bytes. */
    public static File makeFile(File dir, String name, long length) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            raf.setLength(length);
        }
        return file;
    }
}
