/*
 * Checked exception type declaring no fields or constructors, so only the implicit no-argument
 * constructor exists.
 */
package com.norbelia.android.player.index;

public final class EsnException extends Exception {  
}
