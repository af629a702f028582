// Stand-in for the Salesforce Mobile SDK's SalesforceLogger: per-component loggers that write to
// Logcat and to a log file that the app reads back for feedback.
package com.salesforce.androidsdk.analytics.logger;

import android.content.Context;
import android.util.Log;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class SalesforceLogger {
    public enum Level { OFF, ERROR, WARN, INFO, DEBUG, VERBOSE }

    private static final int[] PRIORITIES = {Log.ASSERT, Log.ERROR, Log.WARN, Log.INFO, Log.DEBUG, Log.VERBOSE};
    private static final Map<String, SalesforceLogger> LOGGERS = new ConcurrentHashMap<>();

    private final FileLogger fileLogger;
    private volatile Level level = Level.INFO;

    private SalesforceLogger(FileLogger fileLogger) {
        this.fileLogger = fileLogger;
    }

    public static SalesforceLogger getLogger(String component, Context context) {
        return LOGGERS.computeIfAbsent(component, c -> new SalesforceLogger(
                new FileLogger(new File(context.getFilesDir(), "sf_logs/" + c + ".log"))));
    }

    public static Set<String> getComponents() {
        return LOGGERS.keySet();
    }

    public void setLogLevel(Level level) {
        this.level = level;
    }

    public void log(Level level, String tag, String message) {
        if (level == Level.OFF || level.ordinal() > this.level.ordinal()) return;
        Log.println(PRIORITIES[level.ordinal()], tag, message);
        fileLogger.addLogLine(level + " " + tag + ": " + message);
    }

    public FileLogger getFileLogger() {
        return fileLogger;
    }

    public static class FileLogger {
        private final File file;

        FileLogger(File file) {
            this.file = file;
        }

        public synchronized void addLogLine(String line) {
            file.getParentFile().mkdirs();
            try (FileWriter writer = new FileWriter(file, true)) {
                writer.write(line.replace('\n', ' ') + "\n");
            } catch (IOException e) {
                Log.w("SalesforceLogger", "Could not write the log file", e);
            }
        }

        /** The logged lines, oldest first; the file is emptied. */
        public synchronized List<String> readAndRemoveFileAsList() throws IOException {
            if (!file.exists()) return new ArrayList<>();
            try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                return reader.lines().collect(Collectors.toList());
            } finally {
                file.delete();
            }
        }
    }
}
