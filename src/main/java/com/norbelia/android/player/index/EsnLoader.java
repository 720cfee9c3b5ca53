/*
 * Keeps a single int ESN in two places: a private SharedPreferences entry and a small versioned
 * binary file under a .tplayer folder in the storage directory. loadEsn tries the preference
 * first, falls back to the file, and copies a value read from the file back into the preference.
 * saveEsn writes the preference, then replaces the file through a temporary esn_new.id and an
 * esn_old.id backup that loadEsn can restore if a save stops halfway. The value -1 means "no ESN"
 * throughout and is never stored. Both methods resolve the folder through getEsnDirectory, so they
 * only meet at the same file while the external storage mount state stays the same.
 */
package com.norbelia.android.player.index;

import android.content.Context;
import android.content.SharedPreferences;

import com.norbelia.android.player.app.PlayerLauncher;
import com.norbelia.android.player.media.DeviceCompat;
import com.norbelia.android.player.media.TLog;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public final class EsnLoader {
  /**
   * 先从SharedPreferences里读ESN；如果没有，再从存储目录（外部存储可用时用外部存储，否则用应用内部目录）下的esn.id读取。
   * esn.id不存在时，尝试用备份文件esn_old.id恢复。
   * 
   * @param context 用于读写prefs，可以为null
   * @return 读到的ESN，读不到时为-1
   * @throws IOException 读取esn.id失败
   * @throws FileNotFoundException esn.id和备份文件都不存在，或者恢复备份失败
   */
  public static int loadEsn(Context context) throws IOException {
    // -1 serves both as the preference default and as the "not found" result, so a real ESN of -1
    // can never be stored or returned.
    int esn = -1;

    if (context != null) {
      // The "esn" preferences file and "wifi_esn" key must match putEsnToPrefs, which fills them
      // after a successful file read or save.
      SharedPreferences prefs = context.getSharedPreferences("esn", Context.MODE_PRIVATE);
      esn = prefs.getInt("wifi_esn", -1);

      if (-1 != esn) {
        TLog.verbose("<EsnLoader>", "get esn " + Integer.toHexString(esn) + " from prefs");
      }
    }

    // no esn in prefs, read it from the esn.id file.
    if (-1 == esn) {

      DataInputStream dis = null;
      FileInputStream fis = null;

      // esn.id in the storage directory.
      File esnFile = new File(getEsnDirectory().getAbsolutePath() + "/.tplayer/esn.id");

      // test if its there.
      if (!esnFile.isFile()) {
        TLog.warn("<EsnLoader>", esnFile.getName() + " not found");

        // esn_old.id is the backup file.
        File esnOldFile = new File(getEsnDirectory().getAbsolutePath() + "/.tplayer/esn_old.id");

        // check if backup is there.
        if (esnOldFile.isFile()) {
          TLog.verbose("<EsnLoader>", "found backup file");
          // restore file.
          if (esnOldFile.renameTo(esnFile)) {
            TLog.warn("<EsnLoader>", "rename " + esnOldFile.getName() + " to " + esnFile.getName() + " OK");
          } else {
            TLog.warn("<EsnLoader>", "rename " + esnOldFile.getName() + " to " + esnFile.getName() + " Failed");
            // the backup cannot be restored, throw exception.
            throw new FileNotFoundException();
          }
        } else {
          // esn.id is not found and there is no backup file either,
          // throw exception.
          throw new FileNotFoundException();
        }
      }

      // found the esn.id file, read it.

      try {
        fis = new FileInputStream(esnFile.getAbsolutePath());
        dis = new DataInputStream(fis);

        // The layout is two big-endian ints, version then ESN, as saveEsn writes them; a file
        // shorter than 8 bytes makes readInt throw EOFException, which leaves this method as an
        // IOException.
        int version = dis.readInt();
        esn = dis.readInt();

        // Any version other than 1 yields -1 rather than an error, and that result is not cached.
        if (version == 1) {
          if (-1 != esn) {
            TLog.verbose("<EsnLoader>", "get esn " + Integer.toHexString(esn) + " from esn.id");

            // Caching the value lets later calls return from the preference without touching the
            // file; with a null context this does nothing.
            putEsnToPrefs(context, esn);
          }
        } else {
          esn = -1;
        }

      } finally {

        // Closing the DataInputStream also closes fis; the separate close covers the case where
        // only fis was created.
        if (dis != null) {
          try {
            dis.close();
          } catch (IOException e) {
            TLog.error("<EsnLoader>", e.toString());
          }
        }

        if (fis != null) {
          try {
            fis.close();
          } catch (IOException e) {
            TLog.error("<EsnLoader>", e.toString());
          }
        }
        
      }

    }

    return esn;
  }

  /**
   * Ignores a null context and the -1 sentinel; commit writes synchronously and its result is not
   * checked.
   */
  private static void putEsnToPrefs(Context context, int esn) {
    if (context == null) {
      return;
    }

    if (-1 == esn) {
      return;
    }

    SharedPreferences prefs = context.getSharedPreferences("esn", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();

    editor.putInt("wifi_esn", esn);
    editor.commit();

    TLog.verbose("<EsnLoader>", "put esn " + Integer.toHexString(esn) + " to prefs");
  }

  /**
   * Uses the best external storage folder when external storage is mounted, otherwise the app's
   * internal files folder, and returns null when neither is available because
   * PlayerLauncher.appContext is unset.
   */
  private static File getEsnDirectory() {
    File esnDir = null;

    if (DeviceCompat.isExternalMounted()) {
      esnDir = DeviceCompat.getBestStorageDir();
    } else {

      if (PlayerLauncher.appContext != null) {
        esnDir = PlayerLauncher.appContext.getFilesDir();
      }

    }

    return esnDir;
  }

  /**
   * Does nothing for a null context or -1; any failure in the file steps is reported as
   * SerializeException.
   */
  public static void saveEsn(Context context, int esn) throws SerializeException {

    if (context == null) {
      return;
    }

    if (-1 == esn) {
      return;
    }

    // The preference is written before the file, so it already holds the new value even if the
    // file steps then fail.
    putEsnToPrefs(context, esn);

    File newEsnFile = null;
    File esnFile = null;
    File oldEsnFile = null;
    DataOutputStream dos = null;

    try { 
      // esnFile first names the .tplayer folder so it can be created, then is reused for esn.id
      // itself.
      esnFile = new File(getEsnDirectory().getAbsolutePath() + "/.tplayer");
      if (!esnFile.isDirectory()) {
        esnFile.mkdirs();
      }

      // rename the old esn.id file, as the backup.
      esnFile = new File(getEsnDirectory().getAbsolutePath() + "/.tplayer/esn.id");

      if (esnFile.isFile()) {
        oldEsnFile = new File(getEsnDirectory().getAbsolutePath() + "/.tplayer/esn_old.id");
        boolean deleteOk = true;
        
        // delete esn_old.id.
        if (oldEsnFile.isFile()) {
          if (oldEsnFile.delete()) {
            TLog.debug("<EsnLoader>", oldEsnFile.getName() + " found, delete OK");
          } else {
            deleteOk = false;
            TLog.warn("<EsnLoader>", oldEsnFile.getName() + " found, but fail to delete");
          }
        }

        // delete ok, then rename the esn.id to esn_old.id.
        if(deleteOk){
          // rename.
          if (esnFile.renameTo(oldEsnFile)) {
            TLog.verbose("<EsnLoader>", "rename " + esnFile.getName() + " to " + oldEsnFile.getName() + " OK");
          } else {
            TLog.warn("<EsnLoader>", "rename " + esnFile.getName() + " to " + oldEsnFile.getName() + " Failed");
          }
        }

      }

      // open to write to.
      newEsnFile = new File(getEsnDirectory().getAbsolutePath() + "/.tplayer/esn_new.id");

      // The new value goes to a separate file first so esn.id is never truncated before new data
      // exists; for ESN 0x12345678 the file holds the bytes 00 00 00 01 12 34 56 78.
      dos = new DataOutputStream(new FileOutputStream(newEsnFile));
      dos.writeInt(1);
      dos.writeInt(esn);
      TLog.verbose("<EsnLoader>", "write to new file OK");

      // delete esn.id if it is still there, then rename esn_new.id to it.
      boolean deleteEsnOk = true;
      
      // esn.id is still present here only if it was not moved to the backup; if this delete fails,
      // no rename happens and the cleanup below removes esn_new.id, so the file keeps the old
      // value while the preference holds the new one.
      if (esnFile.isFile()) {
        
        if (esnFile.delete()) {
          TLog.debug("<EsnLoader>", esnFile.getName() + "found, delete OK");
        } else {
          deleteEsnOk = false;
          TLog.warn("<EsnLoader>", esnFile.getName() + " found, but fail to delete");
        }
        
      }
      
      // write new file OK, rename the esnfile and esnnew file.
      if (deleteEsnOk) {

        // A failed rename is only logged; the cleanup below then restores the backup because
        // esn.id is missing.
        if (newEsnFile.renameTo(esnFile)) {
          TLog.verbose("<EsnLoader>", "rename " + newEsnFile.getName() + " to " + esnFile.getName() + " OK");
        } else {
          TLog.warn("<EsnLoader>", "rename " + newEsnFile.getName() + " to " + esnFile.getName() + " Failed");
        }

      }
      
    } catch (Exception e) {
      TLog.error("<EsnLoader>", e.toString()); 
      throw new SerializeException();
    } finally {

      try {
        if (dos != null) { 
          try {
            dos.close();
          } catch (IOException e) {
            TLog.error("<EsnLoader>", e.toString()); 
          }
        }
      } finally {
          
        // rollback if the new esn.id file cannot be properly written.
        try {
          // Rollback: esn.id is missing when the final rename failed or an exception hit between
          // moving it to the backup and the rename, so the backup is moved back.
          if (!esnFile.isFile()) {
            // esn.id is not there.
            if (oldEsnFile != null && oldEsnFile.isFile()) {
              // backup is there.
              if (oldEsnFile.renameTo(esnFile)) {
                TLog.warn("<EsnLoader>", oldEsnFile.getName() + " rename to " + esnFile.getName() + "OK");
              } else {
                TLog.error("<EsnLoader>", oldEsnFile.getName() + " rename to " + esnFile.getName() + "Failed");
              }
            } 
          }

          // The backup is deleted on every path, so after a finished save only esn.id remains and
          // esn_old.id exists only while a save is in progress.
          if (oldEsnFile != null && oldEsnFile.isFile()) {
            if (oldEsnFile.delete()) {
              TLog.debug("<EsnLoader>", "delete " + oldEsnFile.getName() + " OK");
            } else {
              TLog.warn("<EsnLoader>", "delete " + oldEsnFile.getName() + " Failed");
            }
          }

          // Any leftover temporary file is removed, whether or not it was renamed into place.
          if (newEsnFile != null && newEsnFile.isFile()) {
            if (newEsnFile.delete()) {
              TLog.debug("<EsnLoader>", "delete " + newEsnFile.getName() + " OK");
            } else {
              TLog.warn("<EsnLoader>", "delete " + newEsnFile.getName() + " Failed");
            }
          }
            
        } catch (Exception e) {
          TLog.error("<EsnLoader>", e.toString());
        }
          
      }

    }
  }

}
