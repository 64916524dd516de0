/*
 * Registers this install with a chat push server and keeps push state in the private
 * "as_chat_push" preferences. A random device id and proof pair is created once and sent with the
 * push token and notification permission in an HTTPS JSON POST made on a worker thread. A returned
 * ticket is stored with an expiry time and marks the install as registered. Only after that flag
 * is set does a later token change schedule PushRefreshJob.
 */
package com.evdavio.chat;

import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.function.Consumer;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

abstract class PushRegistry {

    /**
     * Synchronized on the class so that two threads cannot both find no device and save different
     * pairs. Each call returns a new JSONObject, so callers can add fields to it without touching
     * stored state.
     */
    static synchronized JSONObject loadDeviceCredentials(Context context)
            throws JSONException {
        SharedPreferences preferences = pushPreferences(context);
        String device = preferences.getString("device", "");
        String proof = preferences.getString("proof", "");
        // Only the device value is tested, and the proof is always replaced along with it, so the
        // two stay a matched pair.
        if (device.isEmpty()) {
            device = generateRandomHex();
            proof = generateRandomHex();
            // commit() writes synchronously, so the new pair is on disk before it is sent to the
            // server.
            preferences
                    .edit()
                    .putString("device", device)
                    .putString("proof", proof)
                    .commit();
        }
        return new JSONObject().put("device", device).put("proof", proof);
    }

    static SharedPreferences pushPreferences(Context context) {
        return context.getSharedPreferences("as_chat_push", Context.MODE_PRIVATE);
    }

    static void registerWithServer(
            Context context,
            String token,
            Consumer<String> callback
    ) {
        // The network call runs on its own named thread, because Android forbids network access on
        // the main thread. The callback therefore runs on this worker thread, not the UI thread.
        new Thread(() -> {
            // Stays empty on any failure, so the callback then receives "".
            String ticket = "";
            try {
                NotificationManager manager = context.getSystemService(NotificationManager.class);
                boolean permission = manager.areNotificationsEnabled();
                JSONObject response = postRequest(
                        "prepare",
                        loadDeviceCredentials(context)
                                .put("token", token)
                                .put("version", "2.1.0")
                                .put("permission", permission)
                );
                // optString gives "" when the response has no ticket, and in that case nothing is
                // saved.
                ticket = response.optString("ticket");
                if (!ticket.isEmpty()) {
                    // pending_until is the current time plus 840000 ms, which is 14 minutes.
                    pushPreferences(context)
                            .edit()
                            .putString("pending_ticket", ticket)
                            .putString("fcm_token", token)
                            .putBoolean("registered", true)
                            .putLong("pending_until", System.currentTimeMillis() + 840_000L)
                            .commit();
                }
            } catch (Exception exception) {
                Log.w("ASChatPush", "Device connection unavailable");
            }
            // Reached on success and after a caught exception, so the callback is invoked exactly
            // once per call.
            callback.accept(ticket);
        }, "as-chat-bind").start();
    }

    /**
     * apply() updates the in-memory preferences at once, so the "registered" read below already
     * sees the new token.
     */
    static void storeFcmToken(Context context, String token) {
        pushPreferences(context).edit().putString("fcm_token", token).apply();
        if (pushPreferences(context).getBoolean("registered", false)) {
            JobScheduler scheduler = context.getSystemService(JobScheduler.class);
            if (scheduler != null) {
                // The fixed job id 1111 means a new schedule call replaces any pending refresh job
                // rather than adding a second one.
                scheduler.schedule(new JobInfo.Builder(1111, new ComponentName(context, PushRefreshJob.class))
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                        .setPersisted(true)
                        .setBackoffCriteria(JobInfo.DEFAULT_INITIAL_BACKOFF_MILLIS, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                        .build());
            }
        }
    }

    static String generateRandomHex() {
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        StringBuilder result = new StringBuilder();
        for (byte value : bytes) {
            // value & 0xFF turns the signed byte into 0 to 255, so -1 becomes 255 and prints as
            // "ff". The 32 bytes give 64 lowercase hex characters.
            result.append(String.format(Locale.ROOT, "%02x", value & 0xFF));
        }
        return result.toString();
    }

    static JSONObject postRequest(String action, JSONObject payload)
            throws IOException, JSONException {
        // The action is appended to the query without encoding, and the only caller here passes
        // "prepare".
        HttpsURLConnection connection = (HttpsURLConnection) new URL(
                "https://chat.example/native.php?action=" + action
        ).openConnection();
        connection.setConnectTimeout(4000);
        connection.setReadTimeout(4000);
        // Redirects are not followed, so a 3xx reply fails the status check below.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try {
            byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);
            // Sets an exact Content-Length, so the body is streamed without extra buffering.
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body);
            }
            // Any status other than 200, including other 2xx codes, is treated as a failure.
            if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
                throw new IOException("Push connection HTTP " + connection.getResponseCode());
            }
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream response = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[2048];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    response.write(buffer, 0, read);
                    // The size is checked after each chunk, so a body larger than 32768 bytes
                    // fails, while up to one extra 2048-byte chunk may already be held when it
                    // does.
                    if (response.size() > 32_768) {
                        throw new IOException("Response too large");
                    }
                }
                return new JSONObject(response.toString("UTF-8"));
            }
        } finally {
            // Runs on success and on every exception, so the connection is always released.
            connection.disconnect();
        }
    }

}
