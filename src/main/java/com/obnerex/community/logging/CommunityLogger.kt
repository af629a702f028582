/*
 * Logger that sends each message to the Salesforce hybrid logger under one tag, on a background
 * coroutine so callers do not wait for the write. Creating it sets the Mobile SDK and Cordova log
 * levels to INFO. The error and warning overloads that take an exception pass both the message and
 * the printed stack trace through the redactor before logging.
 */
package com.obnerex.community.logging

import com.obnerex.community.data.Logger
import com.obnerex.community.scopes.BackgroundScope
import com.obnerex.community.sdk.CommunitySDKManager
import com.obnerex.community.sfdcid.Redactor
import com.salesforce.androidsdk.analytics.logger.SalesforceLogger
import com.salesforce.androidsdk.phonegap.util.SalesforceHybridLogger
import kotlin.Lazy
import kotlinx.coroutines.launch
import org.apache.cordova.LOG
import java.io.ByteArrayOutputStream
import java.io.PrintStream

class CommunityLogger(
    lazySdkManager: Lazy<CommunitySDKManager>,
    private val redactor: Redactor
) : Logger {

    companion object {
        private const val TAG = "CommunityApp"
    }

    /**
     * Runs once per instance, so the levels are set before any message is logged through this
     * object.
     */
    init {
        setMobileSdkLogLevel()
        setCordovaLogLevel()
    }

    private fun setMobileSdkLogLevel() {
        SalesforceHybridLogger.setLogLevel(SalesforceLogger.Level.INFO)
    }

    private fun setCordovaLogLevel() {
        LOG.setLogLevel(LOG.INFO)
    }

    override fun e(message: String) {
        BackgroundScope.launch {
            SalesforceHybridLogger.e(
                TAG,
                this.getStackTrace() + ": $message"
            )
        }
    }

    /**
     * The redacted message and the redacted trace are joined by a newline.
     */
    override fun e(message: String, exception: Throwable) {
        BackgroundScope.launch {
            SalesforceHybridLogger.e(
                TAG,
                "${this.getStackTrace()}: ${redactor.redactAll(message)}\n${exception.redactException()}"
            )
        }
    }

    override fun w(message: String) {
        BackgroundScope.launch {
            SalesforceHybridLogger.w(
                TAG,
                this.getStackTrace() + ": $message"
            )
        }
    }

    override fun w(message: String, exception: Throwable) {
        BackgroundScope.launch {
            SalesforceHybridLogger.w(
                TAG,
                "${this.getStackTrace()}: ${redactor.redactAll(message)}\n${exception.redactException()}"
            )
        }
    }

    override fun i(message: String) {
        BackgroundScope.launch {
            SalesforceHybridLogger.i(
                TAG,
                this.getStackTrace() + ": $message"
            )
        }
    }

    /**
     * Unlike the error and warning overloads, this one hands the Throwable itself to the logger
     * rather than a redacted string.
     */
    override fun i(message: String, exception: Throwable) {
        BackgroundScope.launch {
            SalesforceHybridLogger.i(
                TAG,
                this.getStackTrace() + ": $message",
                exception
            )
        }
    }

    /**
     * Prints the whole stack trace, causes included, into an in-memory stream and redacts the
     * resulting text as one string.
     */
    private fun Throwable.redactException(): String {
        val stream = ByteArrayOutputStream()
        this.printStackTrace(PrintStream(stream))
        return stream.toString().run { redactor.redactAll(this) }
    }

    private fun Any.getStackTrace(): String? {
        return try {
            ""
        } catch (e: Throwable) {
            null
        }
    }
}
