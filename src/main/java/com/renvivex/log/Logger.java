/*
 * A static file logger. init picks a log directory, an optional single writer thread, the days to
 * keep, and whether to echo to logcat. It then deletes expired files and cleans again on every
 * date change. Each entry becomes one timestamped line appended to a file per day and level.
 * Writes and cleanups run on the executor when there is one, or else on the caller's thread.
 * writeToFile and cleanOldLogs lock the class, so direct and queued work never overlap.
 */
package com.renvivex.log;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Logger {

    private static Context appContext;
    private static String logDir;
    private static ExecutorService executor;
    /**
     * This is the number of past days kept besides today; 0 keeps only today's files.
     */
    private static int keepDays = 0;
    private static String logFileName = "log.log";
    private static DateChangeReceiver dateChangeReceiver;
    /**
     * SimpleDateFormat is not thread-safe, but both formats are only used inside the class-locked
     * writeToFile and cleanOldLogs paths.
     */
    private static SimpleDateFormat fullTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private static boolean printToLogcat = false;

    private Logger() {

    }

    private static void initLogDir() {
        try {
            // With external storage mounted, logs go to the app's external "log" files dir, and
            // otherwise to cache/log. A failure leaves logDir null, and writeToFile tries again
            // later.
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                logDir = appContext.getExternalFilesDir("log").getPath() + File.separator;
            } else {
                logDir = appContext.getCacheDir() + File.separator + "log" + File.separator;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * init logger before use.
     *
     * @param context              context
     * @param printToLogcat        if print to logcat
     * @param enableAsyncWriteFile if async to write file, else written on the caller's thread
     * @param keepDays             keep days of log
     */
    public static void init(@NonNull Context context, boolean printToLogcat, boolean enableAsyncWriteFile, int keepDays) {
        // The application context is used, so the stored context and the receiver registration
        // hold no Activity.
        appContext = context.getApplicationContext();
        Logger.keepDays = keepDays;

        // Passing false leaves executor as it was, so an executor made by an earlier init keeps
        // being used.
        if (enableAsyncWriteFile) {
            executor = Executors.newSingleThreadExecutor();
        }

        initLogDir();
        Logger.printToLogcat = printToLogcat;
        // Cleanup is scheduled only after logDir is set, because scheduleCleanup skips a null
        // directory.
        scheduleCleanup();

        // The receiver is registered once per process, even when init runs again.
        if (dateChangeReceiver == null) {
            dateChangeReceiver = new DateChangeReceiver();
            dateChangeReceiver.register(appContext);
        }
    }

    /** Where the files are written: the external files dir, or the cache without external storage. */
    public static String getLogDir() {
        return logDir;
    }

    public static void assertLog(String tag, String msg) {
        // Assert entries get their own file with level char 'a', and go to logcat at ASSERT
        // priority.
        logInternal('a', tag, msg, null);
    }


    public static void verbose(String tag, String msg) {
        logInternal('v', tag, msg, null);
    }


    public static void info(String tag, String msg) {
        logInternal('i', tag, msg, null);
    }

    public static void debug(String tag, String msg) {
        logInternal('d', tag, msg, null);
    }


    public static void warn(String tag, String msg) {
        logInternal('w', tag, msg, null);
    }


    public static void error(String tag, String msg) {
        logInternal('e', tag, msg, null);
    }


    public static void assertLog(String tag, String msg, Throwable throwable) {
        logInternal('a', tag, msg, throwable);
    }


    public static void verbose(String tag, String msg, Throwable throwable) {
        logInternal('v', tag, msg, throwable);
    }


    public static void info(String tag, String msg, Throwable throwable) {
        logInternal('i', tag, msg, throwable);
    }

    public static void debug(String tag, String msg, Throwable throwable) {
        logInternal('d', tag, msg, throwable);
    }


    public static void warn(String tag, String msg, Throwable throwable) {
        logInternal('w', tag, msg, throwable);
    }


    public static void error(String tag, String msg, Throwable throwable) {
        logInternal('e', tag, msg, throwable);
    }

    /**
     * Cleanup is skipped while logDir is null. Otherwise it is queued behind pending writes on the
     * executor, or run at once on the caller's thread.
     */
    private static void scheduleCleanup() {
        if (logDir != null) {
            if (executor != null) {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        cleanOldLogs();
                    }
                });
            } else {
                cleanOldLogs();
            }
        }
    }

    private static void logInternal(char level, String tag, String msg, Throwable throwable) {
        if (throwable != null) {
            // The stack trace follows a newline, so one entry may span several file lines under a
            // single timestamp prefix.
            msg += ("\n" + Log.getStackTraceString(throwable));
        }

        if (printToLogcat) {
            // 'a' and any unknown level char fall through to ASSERT.
            if ('e' == level) {
                Log.e(tag, msg);
            } else if ('w' == level) {
                Log.w(tag, msg);
            } else if ('d' == level) {
                Log.d(tag, msg);
            } else if ('i' == level) {
                Log.i(tag, msg);
            } else if ('v' == level) {
                Log.v(tag, msg);
            } else {
                Log.println(Log.ASSERT, tag, msg);
            }
        }

        if (executor != null) {
            // msg was reassigned above, so the runnable needs this final copy.
            final String message = msg;
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    writeToFile(String.valueOf(level), tag, message);
                }
            });
        } else {
            writeToFile(String.valueOf(level), tag, msg);
        }
    }

    private static synchronized void writeToFile(String level, String tag, String msg) {
        // If init never ran, appContext is null. The retry then fails inside its own try, logDir
        // stays null, and the entry is dropped.
        if (logDir == null) {
            initLogDir();
        }
        if (logDir != null) {
            Date logDate = new Date();
            String fileNamePrefix = dateFormat.format(logDate);
            String content = fullTimeFormat.format(logDate) + "    " + level + "    " + tag + "    " + msg;

            // The name joins the day, the level char and logFileName with '~', giving one file per
            // day and level. parseLogDate reads the day back from the part before the first '~'.
            File logFile = new File(logDir, fileNamePrefix + "~" + level + "~" + logFileName);

            // The file is opened in append mode, and try-with-resources closes both writers, which
            // flushes the line.
            try (FileWriter fileWriter = new FileWriter(logFile, true);
                 BufferedWriter bufferWriter = new BufferedWriter(fileWriter)) {
                bufferWriter.write(content);
                bufferWriter.newLine();
            } catch (IOException e) {
                e.printStackTrace();
                // After a failed write, the directory is created and the write tried once more. If
                // the directory already exists or mkdirs fails, the entry is dropped, so this
                // never recurses a second time.
                createDirAndRetry(level, tag, msg);
            }
        }
    }

    private static void createDirAndRetry(String level, String tag, String msg) {
        File file = new File(logDir);
        if (!file.exists()) {
            if (file.mkdirs()) {
                writeToFile(level, tag, msg);
            }
        }
    }

    private static synchronized void cleanOldLogs() {
        // logDir is non-null here, because scheduleCleanup checks it before calling.
        File dir = new File(logDir);

        if (!dir.exists()) {
            return;
        }

        final Date oldestDateToKeep = computeCutoffDate();

        File[] removes = dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // A name that does not parse maps to the current time, which is never before the
                // cutoff, so such files are kept.
                Date fileDate = parseLogDate(name);

                return fileDate.before(oldestDateToKeep);
            }
        });

        if (removes == null) {
            return;
        }

        if (removes.length == 0) {
            return;
        }

        for (File remove : removes) {
            // The result of delete is not checked, so a file that cannot be deleted is tried again
            // at the next cleanup.
            remove.delete();
        }
    }

    private static Date computeCutoffDate() {
        Date today = new Date();

        Calendar calendar = Calendar.getInstance();

        // From midnight, as the file names carry only the day: keeping 0 days keeps today's files.
        calendar.setTime(parseLogDate(dateFormat.format(today)));
        // Calendar rolls a day below 1 into the previous month, so the 3rd minus 7 days gives the
        // 27th of a 31-day month. Files dated before that midnight are deleted, so keepDays 7
        // keeps today plus seven earlier days.
        calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) - keepDays);

        return calendar.getTime();
    }

    /**
     * The text before the first '~' is read as yyyy-MM-dd; if it cannot be parsed, the result is
     * the current time.
     */
    private static Date parseLogDate(String fileName) {
        Date result;

        try {
            String[] array = fileName.split("~");
            result = dateFormat.parse(array[0]);
        } catch (Exception e) {
            e.printStackTrace();
            result = new Date();
        }

        return result;
    }

    /**
     * On each date change it schedules a new cleanup, so the cutoff moves forward daily without
     * further init calls.
     */
    static class DateChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_DATE_CHANGED.equals(intent.getAction())) {
                Logger.scheduleCleanup();
            }
        }

        public void register(Context context) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_DATE_CHANGED);
            context.registerReceiver(this, filter);
        }
    }
}
