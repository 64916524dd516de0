/*
 * Drives one manual run of the app. Its two helpers are shared with MainActivityTest: start
 * resolves the launcher activity from the manifest, and screen polls that activity's first content
 * view until text appears.
 */
package com.evdavio.chat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pushserver.PushServer;

/**
 * Starts the app under Robolectric, its host here: `mvn -B test -Dtest=Launch -Dtoken=…`. It does
 * the host's part: starts the push-server stand-in, hands the given token to the FCM service, opens
 * the launcher activity and prints what its screen shows once the registration has answered.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() throws Exception {
        PushServer.start();
        String token = System.getProperty("token");
        // Without -Dtoken no token is stored, registration is refused, and the screen shows the
        // report.
        if (token != null) {
            // The token goes through onNewToken so that it reaches storage by the same path a
            // token from FCM takes.
            Robolectric.buildService(PushMessagingService.class).create().get().onNewToken(token);
        }
        System.out.println(screen(start()));
    }

    /** Opens the activity that the manifest's launcher intent names. */
    static Activity start() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> activity =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start and resume, so registration has already begun when this
        // returns.
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    /** What the activity's screen shows, once it shows anything, waiting up to 20 s for it. */
    static String screen(Activity activity) throws InterruptedException {
        // The activity's only view is the TextView given to setContentView, so it is child 0 of
        // the content frame.
        TextView text = (TextView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // 400 rounds of 50 ms give the 20 s limit. Idling the main looper runs the runOnUiThread
        // task that sets the text. On timeout the empty text is returned.
        for (int i = 0; i < 400 && text.getText().length() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return text.getText().toString();
    }
}
