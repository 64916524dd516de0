/*
 * Builds a screen of one TextView that stays empty until a callback fills it. A RuntimeException
 * thrown while registration starts is saved before it propagates, and that saved failure is what
 * sends the next launch down the report branch.
 */
package com.evdavio.chat;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * The start. After a failed start it shows the saved failure report once. Otherwise it registers
 * the stored FCM token and shows the ticket, or the report when no ticket comes back.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        setContentView(text);
        if (StartupFailureLog.hasFailure(this)) {
            text.setText(StartupFailureLog.buildReport(this));
            // Clearing right after showing is what limits the report to one launch; the next start
            // registers again.
            StartupFailureLog.clearFailureLog(this);
            return;
        }
        try {
            PushRegistry.registerWithServer(
                    this,
                    PushRegistry.pushPreferences(this).getString("fcm_token", ""),
                    ticket -> {
                        // The callback runs on the registration thread.
                        String shown = ticket.isEmpty() ? StartupFailureLog.buildReport(this) : ticket;
                        runOnUiThread(() -> text.setText(shown));
                    }
            );
        } catch (RuntimeException exception) {
            // The exception is rethrown after saving, so the launch still fails. Only exceptions
            // thrown on this thread are caught, not ones raised later in the callback.
            StartupFailureLog.saveFailure(this, exception);
            throw exception;
        }
    }
}
