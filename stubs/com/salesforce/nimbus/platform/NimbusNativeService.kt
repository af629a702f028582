// Stand-in for Nimbus's platform services (com.salesforce.nimbus.platform, not served): a native
// service's enablement check, and its task and log reports handed to its logger.
package com.salesforce.nimbus.platform

import android.content.Context

enum class NimbusLogLevel { DEBUG, INFO, ERROR }

data class EnablementCheckResult(val enabled: Boolean, val error: String? = null)

interface NimbusLogger {
    fun log(pluginId: String, taskName: String, message: String, level: NimbusLogLevel)
    fun taskStarted(pluginId: String, taskName: String)
    fun taskEnded(pluginId: String, taskName: String, metrics: Map<String, Any>?, failure: Throwable?)
}

interface NimbusNativeService {
    val pluginId: String
    val pluginVersion: String?
    var loggerDelegate: NimbusLogger?

    /** Decides from the task's info whether the service may run; none means it may. */
    var enablementCheck: ((Map<String, Any>, (EnablementCheckResult) -> Unit) -> Unit)?

    fun serviceIsEnabled(info: Map<String, Any>): EnablementCheckResult {
        var result = EnablementCheckResult(true)
        enablementCheck?.invoke(info) { result = it }
        return result
    }

    fun nimbusTaskStarted(taskName: String) {
        loggerDelegate?.taskStarted(pluginId, taskName)
    }

    fun nimbusTaskEnded(taskName: String, metrics: Map<String, Any>?, failure: Throwable?) {
        loggerDelegate?.taskEnded(pluginId, taskName, metrics, failure)
    }

    fun log(taskName: String, message: String, level: NimbusLogLevel) {
        loggerDelegate?.log(pluginId, taskName, message, level)
    }
}

object NimbusLoggerUtils {
    /** The version the plugin's package declares, else the app's version name. */
    fun getPluginVersion(context: Context, pluginClass: Class<*>): String =
        pluginClass.`package`?.implementationVersion
            ?: context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()
}
