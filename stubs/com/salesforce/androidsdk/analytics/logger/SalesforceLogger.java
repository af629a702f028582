// Stand-in for the Salesforce Mobile SDK's SalesforceLogger: per-component loggers whose log files
// the app reads back for feedback (the stand-in SDK writes none).
package com.salesforce.androidsdk.analytics.logger;

import android.content.Context;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class SalesforceLogger {
    public enum Level { OFF, ERROR, WARN, INFO, DEBUG, VERBOSE }

    private static final Map<String, SalesforceLogger> LOGGERS = new ConcurrentHashMap<>();

    private final FileLogger fileLogger;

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

    public FileLogger getFileLogger() {
        return fileLogger;
    }

    /**
     * Nothing in this stub writes the log file, whereas the SDK's FileLogger appends each logged
     * line, so reads here find only what something else wrote.
     */
    public static class FileLogger {
        private final File file;

        FileLogger(File file) {
            this.file = file;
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
