/*
 * With the active network set to null, CrashReporter.handleException must leave exactly one
 * crash-<digits>.cr file in the app's files directory. Its text must include both the exception's
 * message and its cause's message.
 */
package com.norbelia.android.player.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Without a network a caught fault stays on disk as a crash report for the next upload. */
@RunWith(RobolectricTestRunner.class)
public class CoreCrashTest
{
    @Test
    public void aReportIsWrittenAndKeptWhileOffline() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        CrashReporter.getInstance().handleException(new IllegalStateException("codec went away",
                new java.io.IOException("pipe closed")));

        // Only names matching crash-, digits and .cr are counted, so other files in the directory
        // do not affect the count.
        File[] reports = app.getFilesDir().listFiles((dir, name) -> name.matches("crash-\\d+\\.cr"));
        assertEquals(1, reports.length);
        String text = new String(Files.readAllBytes(reports[0].toPath()));
        assertTrue(text.contains("codec went away"));
        assertTrue(text.contains("pipe closed"));
    }
}
