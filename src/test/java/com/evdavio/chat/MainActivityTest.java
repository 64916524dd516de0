/*
 * Checks the launch outcomes of MainActivity against the local push server. A stored token gives a
 * ticket that is shown and kept as pending_ticket. No token gives the diagnostic report. A crash
 * is saved, reported once on the next launch and cleared, so a third launch registers normally.
 * The last test checks the cap on the saved trace.
 */
package com.evdavio.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pushserver.PushServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences preferences = PushRegistry.pushPreferences(context);

    @Before
    public void startServer() throws Exception {
        PushServer.start();
    }

    @Test
    public void startRegistersTheStoredTokenAndShowsTheTicket() throws Exception {
        PushRegistry.storeFcmToken(context, "token-1");
        String shown = Launch.screen(Launch.start());
        assertFalse(shown.isEmpty());
        assertEquals(shown, preferences.getString("pending_ticket", ""));
    }

    @Test
    public void startWithoutTokenShowsTheReportWithItsNote() throws Exception {
        PackageInfo chrome = new PackageInfo();
        chrome.packageName = "com.android.chrome";
        chrome.versionName = "120.0";
        // With only this package installed, the report lists its version and marks the other
        // checked package as not found.
        shadowOf(context.getPackageManager()).installPackage(chrome);

        // These lines fix the report's layout: app name and version, Android release with SDK,
        // device, one line per checked package, then the note used when no failure is saved.
        assertArrayEquals(new String[]{
                "AS Chat 1.0.2",
                "Android " + Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ")",
                "Cihaz: " + Build.MANUFACTURER + " " + Build.MODEL,
                "com.android.chrome: 120.0",
                "com.sec.android.app.sbrowser: bulunamadı veya görünür değil",
                "Kaydedilmiş hata yok. Tarayıcı bağlantısı zaman aşımına uğramış olabilir."
        }, Launch.screen(Launch.start()).split("\n"));
    }

    @Test
    public void failedStartIsSavedThenShownOnceAndCleared() throws Exception {
        // getString throws on a stored value that is not a String.
        preferences.edit().putInt("fcm_token", 1).commit();
        // The first start throws out of onCreate, because MainActivity's catch block saves the
        // failure and then rethrows it.
        assertThrows(ClassCastException.class, Launch::start);
        assertTrue(StartupFailureLog.hasFailure(context));

        String report = Launch.screen(Launch.start());
        assertTrue(report.contains("\njava.lang.ClassCastException"));
        assertTrue(report.contains("at com.evdavio.chat.MainActivity.onCreate"));
        assertFalse(StartupFailureLog.hasFailure(context));
        // The report launch returns before registering, so no ticket is stored.
        assertFalse(preferences.contains("pending_ticket"));

        PushRegistry.storeFcmToken(context, "token-1");
        String ticket = Launch.screen(Launch.start());
        assertEquals(preferences.getString("pending_ticket", "?"), ticket);
    }

    @Test
    public void savedTraceIsCutTo16000Chars() {
        StartupFailureLog.saveFailure(context, new RuntimeException("x".repeat(20_000)));
        String report = StartupFailureLog.buildReport(context);
        String trace = report.substring(report.indexOf("java.lang.RuntimeException: xxx"));
        // The text from the exception's header line to the end is exactly 16 000 characters, so
        // the trace is cut even though the message alone is 20 000.
        assertEquals(16_000, trace.length());
    }
}
