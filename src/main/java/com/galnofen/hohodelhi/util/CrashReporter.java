/*
 * Builds an insertException SOAP request from the stack trace, app name and version, local time,
 * Android ID, device model and the given activity name. It posts the request on a separate thread
 * and waits up to ten seconds, then passes the exception on. The handler that receives it
 * afterwards is whichever default handler existed when this reporter was constructed.
 */
package com.galnofen.hohodelhi.util;

import android.app.Activity;
import android.os.Build;
import android.provider.Settings;

import com.galnofen.hohodelhi.R;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.api.soap.ApiClient;
import app.api.soap.SoapRequestBuilder;

/**
 * Sends an uncaught exception to the service, then hands it to the handler that was there before,
 * which ends the app.
 */
public class CrashReporter implements Thread.UncaughtExceptionHandler {
    private final Activity activity;
    private final String activityName;
    private final Thread.UncaughtExceptionHandler previousHandler;

    public CrashReporter(Activity activity, String activityName) {
        this.activity = activity;
        this.activityName = activityName;
        // Captured once here; setting a different default handler later does not change where the
        // exception goes.
        this.previousHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        StringWriter stack = new StringWriter();
        // The whole trace, including causes, is sent as text.
        throwable.printStackTrace(new PrintWriter(stack));
        String appVersion = "";
        try {
            // If the package lookup fails, the version is sent as "".
            appVersion = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The time uses a Locale.US pattern, so its digits stay ASCII on any device locale; two
        // fields are sent as empty strings.
        final String request = new SoapRequestBuilder().insertExceptionRequest(
                activity.getString(R.string.app_name), appVersion,
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()), "",
                Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID),
                activityName, "", stack.toString(),
                Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE);
        // The network is not used on the main thread; the report is sent before the app ends.
        Thread sender = new Thread(new Runnable() {
            @Override
            public void run() {
                new ApiClient().callService("insertException", request);
            }
        });
        sender.start();
        try {
            // The wait is capped at 10000 ms, while ApiClient allows 15 s to connect plus 30 s to
            // read, so a slow send is left running when the handler moves on.
            sender.join(10000);
        } catch (InterruptedException e) {
            // The interrupt flag is restored so the handler chain can still see it.
            Thread.currentThread().interrupt();
        }
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, throwable);
        } else {
            // With no earlier handler, the trace is only printed.
            throwable.printStackTrace();
        }
    }
}
