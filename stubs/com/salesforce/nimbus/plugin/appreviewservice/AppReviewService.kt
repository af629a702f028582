// Stand-in for Nimbus's app review plugin (com.salesforce.nimbus.plugin.appreviewservice, not
// served): its one method opens this app's page in the store, where the user can review it.
package com.salesforce.nimbus.plugin.appreviewservice

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.salesforce.nimbus.BindablePlugin
import com.salesforce.nimbus.PluginMethodBinding
import com.salesforce.nimbus.SerializablePluginMethodBinding
import com.salesforce.nimbus.platform.NimbusLogLevel
import com.salesforce.nimbus.platform.NimbusLogger

class AppReviewService(private val activity: Activity, private val logger: NimbusLogger?) : BindablePlugin {
    override val pluginName = "appReviewService"

    override val boundMethods: List<PluginMethodBinding<Any>> by lazy {
        listOf(SerializablePluginMethodBinding(::requestReview))
    }

    fun requestReview() {
        logger?.log("AppReviewService", "RequestReview", "Opening the store page", NimbusLogLevel.INFO)
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${activity.packageName}")))
    }
}
