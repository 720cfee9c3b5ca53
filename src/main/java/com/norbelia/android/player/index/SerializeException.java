/*
 * Checked exception with a fixed message, thrown by EsnLoader.saveEsn when writing the ESN file
 * fails.
 */
package com.norbelia.android.player.index;

public final class SerializeException extends Exception {  
  public SerializeException(){
    super("Serializing failed.");
  }
}
