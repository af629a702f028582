// Stand-in for Nimbus's AILTN instrumentation logger (not served): plugin messages go to Logcat, and
// each ended plugin task is stored as an instrumentation event in the analytics event store.
package com.salesforce.nimbus.instrumentation

import android.app.Activity
import android.util.Log
import com.salesforce.androidsdk.analytics.SalesforceAnalyticsManager
import com.salesforce.androidsdk.analytics.model.InstrumentationEvent
import com.salesforce.androidsdk.analytics.model.InstrumentationEventBuilder
import com.salesforce.nimbus.platform.NimbusLogLevel
import com.salesforce.nimbus.platform.NimbusLogger
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

class NimbusAILTNLogger(
    private val activity: Activity,
    private val analyticsManager: SalesforceAnalyticsManager
) : NimbusLogger {
    private val startTimes = ConcurrentHashMap<String, Long>()

    override fun log(pluginId: String, taskName: String, message: String, level: NimbusLogLevel) {
        val priority = when (level) {
            NimbusLogLevel.DEBUG -> Log.DEBUG
            NimbusLogLevel.INFO -> Log.INFO
            NimbusLogLevel.ERROR -> Log.ERROR
        }
        Log.println(priority, pluginId, "$taskName: $message")
    }

    override fun taskStarted(pluginId: String, taskName: String) {
        startTimes["$pluginId.$taskName"] = System.currentTimeMillis()
    }

    override fun taskEnded(pluginId: String, taskName: String, metrics: Map<String, Any>?, failure: Throwable?) {
        val now = System.currentTimeMillis()
        val attributes = metrics.orEmpty().mapValues { it.value.toString() } + ("pluginId" to pluginId) +
            listOfNotNull(failure?.let { "error" to it.message.orEmpty() })
        analyticsManager.eventStoreManager.storeEvent(
            InstrumentationEventBuilder.getInstance(analyticsManager.analyticsManager, activity)
                .name(taskName)
                .startTime(startTimes.remove("$pluginId.$taskName") ?: now)
                .endTime(now)
                .attributes(JSONObject(attributes))
                .schemaType(InstrumentationEvent.SchemaType.LightningPerformance)
                .eventType(InstrumentationEvent.EventType.system)
                .errorType(if (failure == null) InstrumentationEvent.ErrorType.info else InstrumentationEvent.ErrorType.error)
                .buildEvent()
        )
    }
}
