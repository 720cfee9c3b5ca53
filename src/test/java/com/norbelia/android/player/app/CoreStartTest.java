/*
 * Checks the process-start state that TPlayerApp leaves behind, namely the app context, the config
 * flag and the crash handler. It also feeds the battery, screen and phone receivers hand-made
 * broadcasts and reads back the static and instance fields they set on a ConsoleActivity.
 */
package com.norbelia.android.player.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.norbelia.android.player.cache.AppConfig;
import com.norbelia.android.player.crash.CrashReporter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Process start through TPlayerApp, and the player's battery, screen and phone receivers. */
@RunWith(RobolectricTestRunner.class)
public class CoreStartTest
{
    @Test
    public void processStartSetsUpTheApp()
    {
        // Robolectric creates the application before the test runs, so its startup has already set
        // these static fields.
        assertSame(RuntimeEnvironment.getApplication(), PlayerLauncher.appContext);
        assertTrue(AppConfig.initialized);
        // The default uncaught-exception handler must be the CrashReporter.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashReporter);
    }

    @Test
    public void receiversFollowBatteryScreenAndCalls()
    {
        ConsoleActivity activity = Robolectric.buildActivity(ConsoleActivity.class).get();
        activity.batteryText = new TextView(activity);
        // A level of 45 on a scale of 50 must be stored as 90, that is 45 × 100 / 50.
        new BatteryReceiver(activity).onReceive(activity,
                new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 45).putExtra("scale", 50));
        assertEquals(90, activity.batteryLevel);

        // screenOff is static, so both receivers' effects are read from the class.
        new ScreenStateReceiver(activity).onReceive(activity, new Intent(Intent.ACTION_SCREEN_OFF));
        assertTrue(ConsoleActivity.screenOff);
        new ScreenStateReceiver(activity).onReceive(activity, new Intent(Intent.ACTION_SCREEN_ON));
        assertFalse(ConsoleActivity.screenOff);

        TelephonyManager phone = (TelephonyManager) activity.getSystemService(TELEPHONY);
        org.robolectric.Shadows.shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        // The flag is cleared first, so the assertion below shows that the receiver set it.
        ConsoleActivity.incomingPhone = false;
        new PhoneStateReceiver(activity).onReceive(activity,
                new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        assertTrue(ConsoleActivity.incomingPhone);
    }

    /**
     * The system-service name used to get the TelephonyManager whose call state is set to ringing
     * above.
     */
    private static final String TELEPHONY = android.content.Context.TELEPHONY_SERVICE;
}
