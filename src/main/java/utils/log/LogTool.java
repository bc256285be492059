/*
 * Logs messages to logcat and mirrors them into dated text files under the app's external
 * documents directory, alongside snapshots of build configuration and logcat dumps. init resolves
 * and creates three directories and stores their paths in static fields, which every write path
 * checks before touching disk. The info overloads prefix each message with the caller's thread,
 * file, method and line, then hand it to a single background thread that appends it to the day's
 * file, truncates oversized files and prunes old ones. The capture methods run synchronously on
 * the caller's thread and overwrite the system log directory.
 */
package utils.log;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.ralroza.lyricmusic.BuildConfig;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LogTool {

    private static final String TAG = "hising";

    /**
     * These three paths stay null until init succeeds, and each writer treats null as "logging to
     * disk is off".
     */
    private static String LOG_DIR_PATH;
    private static String CON_LOG_DIR_PATH;
    private static String SYS_LOG_DIR_PATH;
    private static String LOG_ROOT_DIR = "timber_logs";
    private static String APP_LOG_DIR = "app_logs";
    private static String CONFIG_DIR = "configs";
    private static String SYS_LOG_DIR = "system_logs";
    private static final long MAX_FILE_SIZE = 5 * 1024 * 1024;  // 5MB
    private static final int MAX_FILE_COUNT = 7;

    // Create a single thread ExecutorService instance
    private static final ExecutorService mLogExecutor = Executors.newSingleThreadExecutor();

    /**
     * Safe to call repeatedly: existing directories are kept, but each call rewrites the config
     * snapshot.
     */
    public static void init(Context context) {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File externalStorageDir = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);

            // With no external files directory, the paths stay null and file logging is silently
            // skipped.
            if (externalStorageDir == null) return;
            File logRootDir = new File(externalStorageDir, LOG_ROOT_DIR);
            if(!logRootDir.exists()) logRootDir.mkdirs();

            File logDir = new File(logRootDir, APP_LOG_DIR);
            if(!logDir.exists()) logDir.mkdirs();

            File configDir = new File(logRootDir, CONFIG_DIR);
            if(!configDir.exists()) configDir.mkdirs();

            File sysLogDir = new File(logRootDir, SYS_LOG_DIR);
            if(!sysLogDir.exists()) sysLogDir.mkdirs();

            LOG_DIR_PATH = logDir.getAbsolutePath();
            SYS_LOG_DIR_PATH = sysLogDir.getAbsolutePath();
            CON_LOG_DIR_PATH = configDir.getAbsolutePath();

            // Runs only after the path fields are assigned, because the snapshot thread reads
            // them.
            writeConfigInfo();
        } else {
            Log.e("LogTool", "External storage is not available.");
        }
    }

    private static String getCallClassAndMethodName() {
        String threadName = "[" + Thread.currentThread().getName() + "]";
        // Frame of the code that called the public logging method
        StackTraceElement ste = Thread.currentThread().getStackTrace()[5];
        return threadName + "[" + ste.getFileName() + "][" + ste.getMethodName() + "][" + ste.getLineNumber() + "]";
    }

    private static String getMsg(String msg) {
        return (msg == null) ? getCallClassAndMethodName() : getCallClassAndMethodName() + " " + msg;
    }

    private static String getCurrentTimestamp() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        return sdf.format(new Date());
    }

    private static File getLogFile() {
        File dir = new File(LOG_DIR_PATH);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        String fileName = sdf.format(new Date()) + ".txt";
        return new File(dir, fileName);
    }

    /**
     * Counts every entry in the app log directory, so the oldest files by modification time are
     * removed until seven remain. For example, with 9 files the list is sorted oldest first and
     * indices 0 and 1 are deleted.
     */
    private static void manageLogFiles() {
        File logDir = new File(LOG_DIR_PATH);
        File[] logFiles = logDir.listFiles();
        if (logFiles == null) return;

        if (logFiles.length > MAX_FILE_COUNT) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Arrays.sort(logFiles, Comparator.comparingLong(File::lastModified));
            } else {
                // Below API 24 the comparator reduces the long difference to its sign, because
                // casting the difference to int could overflow and flip the order.
                Arrays.sort(logFiles, (file1, file2) -> {
                    long result = file1.lastModified() - file2.lastModified();
                    if (result < 0) {
                        return -1;
                    } else if (result > 0) {
                        return 1;
                    } else {
                        return 0;
                    }
                });
            }
            for (int i = 0; i < logFiles.length - MAX_FILE_COUNT; i++) {
                logFiles[i].delete();
            }
        }
    }

    /**
     * Removes only regular files, so subdirectories survive.
     */
    private static void deleteAll(String logDirPath) {
        File logDir = new File(logDirPath);
        File[] logFiles = logDir.listFiles();
        if (logFiles == null) return;

        for (File file: logFiles) {
            if (file.isFile()) file.delete();
        }
    }

    private static void writeLogToFile(String msg) {
        // Drops the message when init has not run or failed.
        if (LOG_DIR_PATH == null) return;
        // One worker thread serializes every append, so lines keep call order and never interleave
        // within a file. The timestamp and thread id written below are taken on that worker, not
        // on the caller.
        mLogExecutor.execute(() -> {
            try {
                File logFile = getLogFile();
                if (logFile.length() > MAX_FILE_SIZE) {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                    String newFileName = sdf.format(new Date()) + ".txt";
                    // getLogFile names the file after today's date, so the names match unless the
                    // date rolled over in between. A match reopens the file without append,
                    // emptying it so writing restarts in the same file.
                    if (newFileName.equals(logFile.getName())) {
                        try {
                            new BufferedWriter(new FileWriter(logFile)).close();  // Clear the file
                        } catch (IOException e) {
                        }
                    } else {
                        logFile = getLogFile();
                    }
                }

                // Opened in append mode and closed per message, so nothing is lost if the process
                // dies between calls.
                try (BufferedWriter writer = new BufferedWriter(new FileWriter(logFile, true))) {
                    writer.write(getCurrentTimestamp() + " " + "[" + android.os.Process.myTid() + "]" + "[" +android.os.Process.myPid() + "]" +  msg);
                    writer.newLine();
                }

                // Pruning runs after every write, on the same worker, so it never races with an
                // append.
                manageLogFiles();
            } catch (IOException e) {
            }
        });

    }

    public static void info() {
        String msg = getMsg(null);
        Log.i(TAG, msg);
        writeLogToFile(msg);
    }

    public static void info(String msg) {
        msg = getMsg(msg);
        Log.i(TAG, msg);
        writeLogToFile(msg);
    }

    public static void info(String tag, String msg) {
        msg = getMsg(msg);
        Log.i(tag, msg);
        writeLogToFile(msg);
    }

    public static void info(String msg, Throwable throwable) {
        // The stack trace is appended after a newline, so one log entry spans several lines in the
        // file.
        msg = getMsg(msg) + "\n" + Log.getStackTraceString(throwable);
        Log.i(TAG, msg);
        writeLogToFile(msg);
    }

    public static void writeConfigInfo() {
        // Runs on its own thread, not the log executor, so it is not ordered with pending info
        // writes.
        new Thread(() -> {
            if (SYS_LOG_DIR_PATH == null) return;
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            String newFileName = sdf.format(new Date()) + ".txt";

            // Clears earlier snapshots so the config directory holds only the latest one.
            deleteAll(CON_LOG_DIR_PATH);
            File logFile = new File(CON_LOG_DIR_PATH, "con_log_" + newFileName);
            try {
                BufferedWriter writer = new BufferedWriter(new FileWriter(logFile));
                StringBuilder text = new StringBuilder();
                Field[] rootFields = BuildConfig.class.getDeclaredFields();
                String timestamp = getCurrentTimestamp();

                for( Field item : rootFields ) {
                    // The fields are read with a null receiver, which works only because they are
                    // static. Any failure, including access errors, is caught and reported to
                    // logcat.
                    item.setAccessible(true);
                    text.append(timestamp);
                    text.append(" ");
                    text.append(item.getName());
                    text.append("=");
                    text.append(item.get(null));
                    text.append("\n");
                }

                writer.write(text.toString());
                writer.close();
            } catch (Exception e) {
                Log.i(TAG, "writeConfigInfo==>" + e.getMessage());
            }
        }).start();
    }

    public static void captureSystemLogs(Context context) {
        // Lazily initialises, and the second check bails out if storage is still unavailable.
        if (SYS_LOG_DIR_PATH == null) init(context);
        if (SYS_LOG_DIR_PATH == null) return;
        // Also deletes any error_log files in this shared directory, so each capture leaves only
        // its own dump.
        deleteAll(SYS_LOG_DIR_PATH);

        File logFile = new File(SYS_LOG_DIR_PATH, "system_log_" + System.currentTimeMillis() + ".txt");
        try {
            // -d dumps the current buffer and exits, so the read loop ends, and -v time prefixes
            // each line with its date and time.
            Process process = Runtime.getRuntime().exec("logcat -d -v time com.hising.karaoke:*");

            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            BufferedWriter writer = new BufferedWriter(new FileWriter(logFile));

            String line;
            while ((line = reader.readLine()) != null) {
                writer.write(line);
                writer.newLine();
            }

            writer.close();
            reader.close();
        } catch (IOException e) {
            Log.e(TAG, "Error capturing system logs", e);
        }
    }

    public static void captureSystemLogs(Context context, String msg, Throwable throwable) {
        // Builds the message before init so the stack frame used for the caller prefix is
        // unchanged.
        msg = getMsg(msg) + "\n" + Log.getStackTraceString(throwable);
        if (SYS_LOG_DIR_PATH == null) init(context);
        if (SYS_LOG_DIR_PATH == null) return;
        deleteAll(SYS_LOG_DIR_PATH);

        File logFile = new File(SYS_LOG_DIR_PATH, "system_log_" + System.currentTimeMillis() + ".txt");
        try {
            BufferedWriter writer = new BufferedWriter(new FileWriter(logFile));
            writer.write(getCurrentTimestamp() + " " + msg);
            writer.close();
        } catch (IOException e) {
            Log.e(TAG, "Error capturing system logs", e);
        }
    }


    public static void captureErrorLogs(Context context) {
        // Unlike captureSystemLogs, this clears nothing, so error dumps accumulate until the next
        // captureSystemLogs call.
        if (SYS_LOG_DIR_PATH == null) init(context);

        File logFile = new File(SYS_LOG_DIR_PATH, "error_log_" + System.currentTimeMillis() + ".txt");
        try {
            // The *:E filter keeps entries of error priority and above from every tag.
            Process process = Runtime.getRuntime().exec("logcat -d -v time *:E");

            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            BufferedWriter writer = new BufferedWriter(new FileWriter(logFile));

            String line;
            while ((line = reader.readLine()) != null) {
                writer.write(line);
                writer.newLine();
            }

            writer.close();
            reader.close();
        } catch (IOException e) {
            Log.e(TAG, "Error capturing error logs", e);
        }
    }

}
