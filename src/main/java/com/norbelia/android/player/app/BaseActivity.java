/*
 * Shared Activity base class that adds no members of its own.
 */
package com.norbelia.android.player.app;

import android.app.Activity;

public class BaseActivity extends Activity {
}
