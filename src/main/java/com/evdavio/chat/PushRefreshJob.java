/*
 * Registration runs off the main thread, so onStartJob returns true to keep the job open until the
 * callback calls jobFinished. An empty ticket becomes the reschedule flag.
 */
package com.evdavio.chat;

import android.app.job.JobParameters;
import android.app.job.JobService;

/**
 * Job 1111, queued by PushRegistry.storeFcmToken: registers the stored FCM token again. A refresh
 * that gets no ticket asks for a retry, which follows the backoff set when the job was queued.
 */
public class PushRefreshJob extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        PushRegistry.registerWithServer(
                this,
                PushRegistry.pushPreferences(this).getString("fcm_token", ""),
                ticket -> jobFinished(params, ticket.isEmpty())
        );
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning true asks the system to run the job again later.
        return true;
    }
}
