package org.nornevo.chatui;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes the stack trace of an uncaught exception to StoragePaths.logDir, then hands the
 * exception on to the handler that was installed before.
 */
public class CrashHandler2 implements Thread.UncaughtExceptionHandler {

    private final Thread.UncaughtExceptionHandler previous;
    private final String packageName;

    public CrashHandler2(Context context) {
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // A handler installed by an earlier screen is skipped, so each crash is logged once.
        while (handler instanceof CrashHandler2) {
            handler = ((CrashHandler2) handler).previous;
        }
        previous = handler;
        packageName = context.getPackageName();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // One name per second; two crashes in the same second write the same file, and the later
        // one replaces it.
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        try {
            File dir = new File(StoragePaths.logDir);
            // The result is ignored: if the directory cannot be made, the FileWriter throws and
            // that is logged below.
            dir.mkdirs();
            PrintWriter out = new PrintWriter(new FileWriter(new File(dir, "crash_" + stamp + ".txt")));
            out.println(packageName + " " + thread.getName());
            ex.printStackTrace(out);
            out.close();
        } catch (Exception e) {
            // A failed log write must not stop the exception from reaching the earlier handler.
            Log.e("CrashHandler2", "crash log not written", e);
        }
        // With no earlier handler, nothing more is done after logging.
        if (previous != null) {
            previous.uncaughtException(thread, ex);
        }
    }
}
