/*
 * Exercises PushRegistry against the local push server. Device credentials are made once and
 * persisted. A successful registration stores the ticket, the token, the registered flag and a
 * pending_until deadline, while a refused one changes nothing. A token change after registration
 * queues one persisted refresh job, whose run registers again or asks for a retry.
 */
package com.evdavio.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowJobService;

import pushserver.PushServer;

@RunWith(RobolectricTestRunner.class)
public class PushRegistryTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences preferences = PushRegistry.pushPreferences(context);
    private final JobScheduler scheduler = context.getSystemService(JobScheduler.class);

    @Before
    public void startServer() throws Exception {
        PushServer.start();
    }

    /**
     * Turns the callback into a blocking call. If the callback never fires, get throws
     * TimeoutException after 20 s and fails the test instead of hanging.
     */
    private String register(String token) throws Exception {
        CompletableFuture<String> ticket = new CompletableFuture<>();
        PushRegistry.registerWithServer(context, token, ticket::complete);
        return ticket.get(20, TimeUnit.SECONDS);
    }

    @Test
    public void deviceCredentialsAreMadeOnceAndKept() throws Exception {
        JSONObject first = PushRegistry.loadDeviceCredentials(context);
        // 64 hex digits hold 32 bytes; device and proof must differ.
        assertTrue(first.getString("device").matches("[0-9a-f]{64}"));
        assertTrue(first.getString("proof").matches("[0-9a-f]{64}"));
        assertNotEquals(first.getString("device"), first.getString("proof"));
        assertEquals(first.getString("proof"), preferences.getString("proof", ""));
        // Matching JSON text shows that the second load reads back the stored pair rather than
        // making a new one.
        assertEquals(first.toString(), PushRegistry.loadDeviceCredentials(context).toString());
    }

    @Test
    public void registrationStoresTheTicketAndToken() throws Exception {
        long before = System.currentTimeMillis();
        String ticket = register("token-1");
        long after = System.currentTimeMillis();

        assertFalse(ticket.isEmpty());
        assertEquals(ticket, preferences.getString("pending_ticket", ""));
        assertEquals("token-1", preferences.getString("fcm_token", ""));
        assertTrue(preferences.getBoolean("registered", false));
        long pendingUntil = preferences.getLong("pending_until", 0);
        // pending_until lies 840 000 ms, that is 14 minutes, after a moment inside the call. For
        // example, before = 1 000 000 requires at least 1 840 000.
        assertTrue(pendingUntil >= before + 840_000 && pendingUntil <= after + 840_000);
    }

    @Test
    public void refusedRegistrationGivesNoTicketAndStoresNothing() throws Exception {
        // The server answers 400 to an empty token, and the registry then writes none of its keys.
        assertEquals("", register(""));
        assertFalse(preferences.contains("pending_ticket"));
        assertFalse(preferences.contains("fcm_token"));
        assertFalse(preferences.contains("registered"));
        assertFalse(preferences.contains("pending_until"));

        // The server keeps the first proof of a device and refuses another one with 403.
        String ticket = register("token-1");
        // The device id stays the same while the proof changes, so the server answers 403.
        preferences.edit().putString("proof", PushRegistry.generateRandomHex()).commit();
        assertEquals("", register("token-2"));
        // The refused call leaves the earlier ticket and token untouched.
        assertEquals(ticket, preferences.getString("pending_ticket", ""));
        assertEquals("token-1", preferences.getString("fcm_token", ""));
    }

    @Test
    public void tokenUpdateQueuesOneRefreshJobAfterRegistration() throws Exception {
        PushRegistry.storeFcmToken(context, "token-0");
        assertEquals("token-0", preferences.getString("fcm_token", ""));
        // Before any registration the token is stored but no job is queued.
        assertTrue(scheduler.getAllPendingJobs().isEmpty());

        register("token-1");
        PushRegistry.storeFcmToken(context, "token-2");
        PushRegistry.storeFcmToken(context, "token-3");
        assertEquals("token-3", preferences.getString("fcm_token", ""));
        // Two updates leave one pending job because both use id 1111, and scheduling an id that is
        // already pending replaces that job.
        assertEquals(1, scheduler.getAllPendingJobs().size());
        JobInfo job = scheduler.getPendingJob(1111);
        assertEquals(PushRefreshJob.class.getName(), job.getService().getClassName());
        // A persisted job survives a device reboot.
        assertTrue(job.isPersisted());
    }

    @Test
    public void refreshJobRegistersTheStoredTokenAgainOrAsksForRetry() throws Exception {
        String first = register("token-1");
        PushRegistry.storeFcmToken(context, "token-2");
        ShadowJobService job = runRefreshJob();
        // The stored token gets a ticket, so jobFinished receives false and no reschedule is asked
        // for.
        assertFalse(job.getIsRescheduleNeeded());
        // Each registration gets a fresh UUID from the server, so the ticket changes.
        assertNotEquals(first, preferences.getString("pending_ticket", ""));
        assertEquals("token-2", preferences.getString("fcm_token", ""));

        // The server refuses an empty token, so no ticket comes back.
        PushRegistry.storeFcmToken(context, "");
        // An empty token still queues the job, and its run finishes with a reschedule requested.
        assertTrue(runRefreshJob().getIsRescheduleNeeded());
    }

    /** Starts the queued job as the system would, and waits until it finishes. */
    private ShadowJobService runRefreshJob() throws Exception {
        assertEquals(PushRefreshJob.class.getName(), scheduler.getPendingJob(1111).getService().getClassName());
        PushRefreshJob job = Robolectric.buildService(PushRefreshJob.class).create().get();
        // onStartJob only passes params on to jobFinished, so null serves here. It returns true
        // because the work finishes on another thread.
        assertTrue(job.onStartJob(null));
        ShadowJobService shadow = shadowOf(job);
        // Polls up to 400 × 50 ms = 20 s. No looper idling is needed, since the callback calls
        // jobFinished directly on the registration thread.
        for (int i = 0; i < 400 && !shadow.getIsJobFinished(); i++) {
            Thread.sleep(50);
        }
        assertTrue(shadow.getIsJobFinished());
        return shadow;
    }
}
