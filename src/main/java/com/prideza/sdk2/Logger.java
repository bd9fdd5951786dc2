package com.prideza.sdk2;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The SDK's log. While enabled, each line goes to android's Log and, when a file is given, is
 * appended to that file.
 */
public abstract class Logger {
    private static final String TAG = "PrinterSdk";
    private static volatile boolean enable = false;
    private static volatile File logFile;

    public static void setLogEnable(boolean enable, File logFile) {
        Logger.enable = enable;
        Logger.logFile = logFile;
    }

    public static void log(String msg) {
        debug(TAG, msg);
    }

    public static void debug(String msg) {
        debug(TAG, msg);
    }

    public static void debug(String tag, String msg) {
        write(Log.DEBUG, tag, msg);
    }

    public static void info(String msg) {
        info(TAG, msg);
    }

    public static void info(String tag, String msg) {
        write(Log.INFO, tag, msg);
    }

    public static void warn(String msg) {
        write(Log.WARN, TAG, msg);
    }

    public static void error(String msg) {
        error(TAG, msg);
    }

    public static void error(String tag, String msg) {
        write(Log.ERROR, tag, msg);
    }

    public static void error(String tag, Throwable e) {
        StringWriter trace = new StringWriter();
        e.printStackTrace(new PrintWriter(trace));
        write(Log.ERROR, tag, trace.toString());
    }

    private static void write(int priority, String tag, String msg) {
        if (!enable) {
            return;
        }
        Log.println(priority, tag, msg);
        File file = logFile;
        if (file == null) {
            return;
        }
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        synchronized (Logger.class) {
            try (FileWriter writer = new FileWriter(file, true)) {
                writer.write(time + " " + tag + ": " + msg + "\n");
            } catch (IOException e) {
                Log.e(TAG, "log file", e);
            }
        }
    }
}
