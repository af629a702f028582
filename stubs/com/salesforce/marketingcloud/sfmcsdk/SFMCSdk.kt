// Stand-in for the SFMC SDK's entry point: configure sets the push module up from the app's
// config, requestSdk hands the SDK over once configured, identity keeps the contact's profile id.
package com.salesforce.marketingcloud.sfmcsdk

import android.content.Context
import com.salesforce.marketingcloud.MarketingCloudSdk
import com.salesforce.marketingcloud.sfmcsdk.modules.push.PushModuleReadyListener

class SFMCSdk private constructor(internal val pushModule: MarketingCloudSdk) {
    val identity = Identity()

    fun mp(listener: PushModuleReadyListener) = listener.ready(pushModule)

    class Identity {
        var profileId: String? = null
            private set

        fun setProfileId(profileId: String) {
            this.profileId = profileId
        }
    }

    /** 1: the SDK is configured, -1: the push config lacks its app id, access token or server. */
    class InitializationStatus(val status: Int)

    companion object {
        private var sdk: SFMCSdk? = null
        private val waiting = mutableListOf<(SFMCSdk) -> Unit>()

        @JvmStatic
        fun configure(context: Context, config: SFMCSdkModuleConfig, listener: (InitializationStatus) -> Unit) {
            val push = config.pushModuleConfig
            if (push == null || push.applicationId.isNullOrBlank() || push.accessToken.isNullOrBlank() ||
                push.marketingCloudServerUrl.isNullOrBlank()
            ) {
                listener(InitializationStatus(-1))
                return
            }
            val configured = SFMCSdk(MarketingCloudSdk(push))
            val callbacks = synchronized(this) {
                sdk = configured
                waiting.toList().also { waiting.clear() }
            }
            listener(InitializationStatus(1))
            callbacks.forEach { it(configured) }
        }

        /** Calls back with the SDK once it is configured, at once if it already is. */
        @JvmStatic
        fun requestSdk(callback: (SFMCSdk) -> Unit) {
            val configured = synchronized(this) { sdk.also { if (it == null) waiting += callback } }
            configured?.let(callback)
        }
    }
}
