/*
 * Acts as the thread's uncaught-exception handler. It turns a crash into a text report of the
 * stack trace, a timestamp, device fields and build fields. It then starts an activity through the
 * implicit action "SendLogActivity", limited to this app's package, and ends the process. The
 * Activity given to the constructor is kept in a static field that the static methods also use, so
 * a handler must be constructed before prepareLogs or reportLogs runs.
 */
package com.obnolix.passenger;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

public class UnCaughtException implements Thread.UncaughtExceptionHandler {

    private static Activity myContext;
    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    public UnCaughtException(Activity context) {
        myContext = context;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable exception) {
        // The report is built and the send activity is started first, because nothing runs after
        // the process is killed.
        prepareLogs(exception);
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(10);
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets the activity start from a crashing thread. The stored tel and
     * password travel with the logs as the "userName" and "password" extras.
     */
    public static void reportLogs(String logs) {
        Intent intent = new Intent();
        intent.setAction("SendLogActivity");
        intent.setPackage(myContext.getPackageName());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("logs", logs);


        String username =
                SharedPreferencesManager.readTel();

        String password =
                SharedPreferencesManager.readPass();

        intent.putExtra("userName", username);
        intent.putExtra("password", password);
        myContext.startActivity(intent);
    }

    public static void prepareLogs(Throwable exception) {

        final Writer result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        exception.printStackTrace(printWriter);
        String stacktrace = result.toString();
        String report = "Passenger App ****** CAUSE OF ERROR ***" + LINE_SEPARATOR + stacktrace;

        // The timestamp is whole seconds since the epoch, with no separator before the device
        // header.
        Long tsLong = System.currentTimeMillis() / 1000;
        String ts = "************ Timestamp ************" + tsLong.toString();

        String deviceHeader = LINE_SEPARATOR +"************ DEVICE INFORMATION ***********" + LINE_SEPARATOR;
        String br = "Brand: " + android.os.Build.BRAND + LINE_SEPARATOR;
        String de = "Device: " + android.os.Build.DEVICE + LINE_SEPARATOR;
        String mo = "Model: " + android.os.Build.MODEL + LINE_SEPARATOR;
        String id = "Id: " + android.os.Build.ID + LINE_SEPARATOR;
        String pr = "Product: " + android.os.Build.PRODUCT + LINE_SEPARATOR;

        String buildHeader = LINE_SEPARATOR +"************ BUILD INFO ************" + LINE_SEPARATOR;

        String sdk = "SDK: " + android.os.Build.VERSION.SDK + LINE_SEPARATOR;
        String re = "Release: " + android.os.Build.VERSION.RELEASE + LINE_SEPARATOR;
        String incremental = "Incremental: " + android.os.Build.VERSION.INCREMENTAL +LINE_SEPARATOR;

        // The sections are joined in this order: cause and trace, timestamp, device information,
        // build information.
        report = report + ts + deviceHeader + br + de + mo+ id + pr + buildHeader + sdk + re + incremental;

        reportLogs(report);
    }
}
