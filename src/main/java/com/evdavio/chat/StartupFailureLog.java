/*
 * Keeps the stack trace of the last startup failure in a file in the app's files directory, and
 * builds a text report from device details, two browser versions and that trace. The saved trace
 * can be checked for and deleted. Errors are swallowed in every method here, so none of them
 * throws.
 */
package com.evdavio.chat;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

abstract class StartupFailureLog {
    static boolean hasFailure(Context context) {
        return failureFile(context).isFile();
    }

    static void clearFailureLog(Context context) {
        // The delete result is ignored, and this does nothing if no file exists.
        failureFile(context).delete();
    }

    static void saveFailure(Context context, Throwable throwable) {
        try {
            StringWriter writer = new StringWriter();
            throwable.printStackTrace(new PrintWriter(writer));
            String report = writer.toString();
            // Truncates to 16000 characters, and the UTF-8 bytes can be more than that when the
            // trace holds non-ASCII text.
            if (report.length() > 16_000) {
                report = report.substring(0, 16_000);
            }
            // FileOutputStream truncates an existing file, so only the latest failure is kept.
            try (FileOutputStream output = new FileOutputStream(failureFile(context))) {
                output.write(report.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception ignored) {
            // Errors while writing the failure log are ignored.
        }
    }

    static String buildReport(Context context) {
        StringBuilder report = new StringBuilder();
        report.append("AS Chat 1.0.2\n");
        report.append("Android ").append(Build.VERSION.RELEASE)
                .append(" (SDK ").append(Build.VERSION.SDK_INT).append(")\n");
        report.append("Cihaz: ").append(Build.MANUFACTURER).append(' ')
                .append(Build.MODEL).append('\n');

        // A package that is missing or not visible makes getPackageInfo throw, and the fallback
        // line is written instead of a version.
        for (String browser : new String[]{"com.android.chrome", "com.sec.android.app.sbrowser"}) {
            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(browser, 0);
                report.append(browser).append(": ").append(info.versionName).append('\n');
            } catch (Exception ignored) {
                report.append(browser).append(": bulunamadı veya görünür değil\n");
            }
        }

        try (FileInputStream input = new FileInputStream(failureFile(context))) {
            // A single read of at most 17000 bytes, which may return fewer bytes than the file
            // holds.
            byte[] buffer = new byte[17_000];
            int read = input.read(buffer);
            if (read > 0) {
                report.append(new String(buffer, 0, read, StandardCharsets.UTF_8));
            }
        } catch (Exception exception) {
            // Also reached when no failure file exists.
            report.append("Kaydedilmiş hata yok. Tarayıcı bağlantısı zaman aşımına uğramış olabilir.\n");
        }
        return report.toString();
    }

    private static File failureFile(Context context) {
        return new File(context.getFilesDir(), "last-startup-failure.txt");
    }
}
