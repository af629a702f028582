// Stand-in for the Salesforce Mobile SDK's hybrid logger (com.salesforce.androidsdk.phonegap.util.SalesforceHybridLogger):
// writes to android.util.Log at or above the level set.
package com.salesforce.androidsdk.phonegap.util;

import android.util.Log;

import com.salesforce.androidsdk.analytics.logger.SalesforceLogger;

public class SalesforceHybridLogger {

    private static int minPriority = Log.INFO;

    public static void setLogLevel(SalesforceLogger.Level level) {
        switch (level) {
            case OFF: minPriority = Log.ASSERT + 1; break;
            case ERROR: minPriority = Log.ERROR; break;
            case WARN: minPriority = Log.WARN; break;
            case DEBUG: minPriority = Log.DEBUG; break;
            case VERBOSE: minPriority = Log.VERBOSE; break;
            default: minPriority = Log.INFO;
        }
    }

    public static void e(String tag, String message) { log(Log.ERROR, tag, message, null); }

    public static void e(String tag, String message, Throwable e) { log(Log.ERROR, tag, message, e); }

    public static void w(String tag, String message) { log(Log.WARN, tag, message, null); }

    public static void w(String tag, String message, Throwable e) { log(Log.WARN, tag, message, e); }

    public static void i(String tag, String message) { log(Log.INFO, tag, message, null); }

    public static void i(String tag, String message, Throwable e) { log(Log.INFO, tag, message, e); }

    /**
     * Output goes only to logcat here, whereas the SDK's hybrid logger writes through a
     * SalesforceLogger component, so its lines also reach that logger's file.
     */
    private static void log(int priority, String tag, String message, Throwable e) {
        if (priority >= minPriority) {
            Log.println(priority, tag, e == null ? message : message + '\n' + Log.getStackTraceString(e));
        }
    }
}
