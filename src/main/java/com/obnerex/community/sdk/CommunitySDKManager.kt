/*
 * Subclasses the Salesforce SDK manager to wire community-specific behaviour into its lifecycle:
 * the constructor registers this object as the shared instance, applies the browser-login flag,
 * builds the app name and installs a push receiver. Logging in and out still run through the base
 * class, but each logout overload first clears the current user's image cache, every WebView
 * cookie and the security session before delegating. Dev-support data, login server management and
 * login options are supplied by lazily resolved collaborators, so none of them is created until an
 * override first asks for it.
 */
package com.obnerex.community.sdk

import android.accounts.Account
import android.app.Activity
import android.app.Application
import android.content.Context
import android.webkit.CookieManager
import com.meltafen.facade.extensions.BuildTypeX
import com.meltafen.facade.extensions.buildTypeX
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.cache.ImageCache
import com.obnerex.community.data.Logger
import com.obnerex.community.drawer.DrawerManager
import com.obnerex.community.marker.GlobalMarkerScope
import com.obnerex.community.push.PushPresenter
import com.obnerex.community.security.CommunitySecurity
import com.obnerex.community.service.CommunityUserManager
import com.obnerex.community.service.OkHttpRestService
import com.salesforce.androidsdk.accounts.UserAccountManager
import com.salesforce.androidsdk.app.SalesforceSDKManager
import com.salesforce.androidsdk.config.LoginServerManager
import com.salesforce.androidsdk.rest.ClientManager
import com.salesforce.androidsdk.util.EventsObservable
import com.salesforce.mysalesforce.facade.dsl.AndroidFacade3
import kotlinx.coroutines.runBlocking

class CommunitySDKManager(
    context: Context?,
    mainActivity: Class<out Activity>?,
    loginActivity: Class<out Activity>?,
    application: Application,
    private val lazyDevActionManager: Lazy<DevActionManager>,
    private val facade: AndroidFacade3,
    private val lazyUserManager: Lazy<CommunityUserManager>,
    private val lazyRestService: Lazy<OkHttpRestService>,
    lazyDrawerManager: Lazy<DrawerManager>,
    lazyLogger: Lazy<Logger>,
    private val lazyLoginServerManager: Lazy<CommunityLoginServerManager>,
) : SalesforceSDKManager(context, mainActivity, loginActivity) {
    init {
        // Assigns the inherited singleton field before any other setup step, so anything that
        // looks up the manager during the calls below finds this object.
        INSTANCE = this

        // A missing facade flag counts as disabled.
        setBrowserLoginEnabled(facade.features.auth.enableNativeBrowserAuthentication ?: false)

        initNative(context, mainActivity, loginActivity)

        // provideAppName is the override below, so the name reported here is already filtered and
        // prefixed by buildAppName.
        setAiltnAppName(provideAppName())

        // The push presenter gets the Lazy wrappers, not their values, so user manager, REST
        // service and drawer manager stay unresolved until it uses them.
        setPushNotificationReceiver(
            PushPresenter(
                application,
                facade,
                lazyUserManager,
                lazyRestService,
                lazyDrawerManager,
                GlobalServices.markerScope
            )
        )
        // Fired last, after the push receiver and app name are in place.
        EventsObservable.get().notifyEvent(EventsObservable.EventType.AppCreateComplete)
    }

    override fun setViewNavigationVisibility(activity: Activity?) {
        // no-op
    }

    /**
     * Rereads the facade on every call instead of returning the value stored by the constructor,
     * so it follows later changes to the flag.
     */
    override fun isBrowserLoginEnabled(): Boolean {
        return facade.features.auth.enableNativeBrowserAuthentication ?: false
    }

    @Deprecated(
        message = "Usage may cause decryption problems in the MobileSDK when run " +
                "in a suspend function or coroutine. Use [UserManager] instead."
    )
    /**
     * Only marks the base method deprecated and forwards to it unchanged.
     */
    override fun getClientManager(): ClientManager {
        @Suppress("DEPRECATION") // Necessary function call
        return super.getClientManager()
    }

    @Deprecated(
        message = "Usage may cause decryption problems in the MobileSDK when run " +
                "in a suspend function or coroutine. Use [UserManager] instead."
    )
    override fun getUserAccountManager(): UserAccountManager {
        @Suppress("DEPRECATION") // Necessary function call
        return super.getUserAccountManager()
    }

    /**
     * The user is read before super.logout runs, so the cache belongs to the account being logged
     * out. evictAll runs in the background, and logout does not wait for it.
     */
    private fun deleteUserImageCache() {
        val imageCache = ImageCache(context, GlobalMarkerScope, lazyUserManager.value.user)
        GlobalServices.globalLaunch { imageCache.evictAll() }
    }

    @Suppress("DEPRECATION")
    @Deprecated(
        message = "Usage may cause decryption problems in the MobileSDK when run " +
                "in a suspend function or coroutine.",
        replaceWith = ReplaceWith(
            "userManager.logout(frontActivity)",
            "com.obnerex.community.app.GlobalServices.userManager",
            "com.obnerex.community.sdk.UserManager"
        )
    )
    /**
     * All four logout overloads run the same three cleanup steps in this order and differ only in
     * which base overload they finish with.
     */
    override fun logout(frontActivity: Activity?) {
        deleteUserImageCache()
        clearAllCookies()
        CommunitySecurity.cleanSession()
        @Suppress("DEPRECATION")
        super.logout(frontActivity)
    }

    @Suppress("DEPRECATION")
    @Deprecated(
        message = "Usage may cause decryption problems in the MobileSDK when run " +
                "in a suspend function or coroutine.",
        replaceWith = ReplaceWith(
            "userManager.logout(frontActivity)",
            "com.obnerex.community.app.GlobalServices.userManager",
            "com.obnerex.community.sdk.UserManager"
        )
    )
    override fun logout(account: Account?, frontActivity: Activity?) {
        deleteUserImageCache()
        clearAllCookies()
        CommunitySecurity.cleanSession()
        @Suppress("DEPRECATION")
        super.logout(account, frontActivity)
    }

    @Suppress("DEPRECATION")
    @Deprecated(
        message = "Usage may cause decryption problems in the MobileSDK when run " +
                "in a suspend function or coroutine.",
        replaceWith = ReplaceWith(
            "userManager.logout(frontActivity, showLoginPage)",
            "com.obnerex.community.app.GlobalServices.userManager",
            "com.obnerex.community.sdk.UserManager"
        )
    )
    override fun logout(frontActivity: Activity?, showLoginPage: Boolean) {
        deleteUserImageCache()
        clearAllCookies()
        CommunitySecurity.cleanSession()
        @Suppress("DEPRECATION")
        super.logout(frontActivity, showLoginPage)
    }

    @Suppress("DEPRECATION")
    @Deprecated(
        message = "Usage may cause decryption problems in the MobileSDK when run " +
                "in a suspend function or coroutine.",
        replaceWith = ReplaceWith(
            "userManager.logout(frontActivity, showLoginPage)",
            "com.obnerex.community.app.GlobalServices.userManager",
            "com.obnerex.community.sdk.UserManager"
        )
    )
    override fun logout(account: Account?, frontActivity: Activity?, showLoginPage: Boolean) {
        deleteUserImageCache()
        clearAllCookies()
        CommunitySecurity.cleanSession()
        @Suppress("DEPRECATION")
        super.logout(account, frontActivity, showLoginPage)
    }

    /**
     * The dev action manager is created on the first call and read again on every call.
     */
    override fun isDevSupportEnabled(): Boolean {
        return lazyDevActionManager.value.isDevSupportEnabled
    }

    override fun getLoginOptions(): ClientManager.LoginOptions {
        // Empty JWT and URL strings send the no-argument form through the two-argument override,
        // so both forms get the map fix below.
        return this.getLoginOptions("", "")
    }

    override fun getLoginOptions(
        jwt: String,
        url: String
    ): ClientManager.LoginOptions {
        val options = super.getLoginOptions(jwt, url)
        // Replaces a null map with an empty HashMap, so callers can put entries into the options
        // without a null check.
        options.additionalParameters = options.additionalParameters ?: HashMap()
        return options
    }

    /**
     * runBlocking blocks the calling thread until the suspending getDevActions returns; the base
     * class's actions are passed in for it to combine.
     */
    override fun getDevActions(frontActivity: Activity?) = runBlocking {
        lazyDevActionManager.value.getDevActions(frontActivity, super.getDevActions(frontActivity))
    }

    override fun getDevSupportInfos(): MutableList<String> {
        // Copies the returned list into a new mutable list to match the base signature.
        return lazyDevActionManager.value.getDevSupportInfo().toMutableList()
    }

    override fun provideAppName(): String {
        return buildAppName(super.provideAppName())
    }

    override fun getLoginServerManager(): LoginServerManager {
        // Returns the community-specific login server manager instead of the base one, creating it
        // on first access.
        return lazyLoginServerManager.value
    }

    companion object {
        val communityContainer = "CommunityHybridContainer"

        @JvmStatic
        fun buildAppName(baseAppName: String): String {
            // The pattern drops every character that is non-ASCII or non-printable, so "Help Désk"
            // becomes "Help Dsk"; spaces are printable ASCII and survive this step.
            val onlyAscii = baseAppName.replace("\\P{ASCII}|\\P{Print}".toRegex(), "")
            // Removing spaces then turns "Help Dsk" into "HelpDsk".
            val appName = onlyAscii.replace(" ", "")
            // Reads the build type from GlobalServices.facade rather than from an instance, since
            // this function is static.
            val appId = when (GlobalServices.facade.buildTypeX) {
                is BuildTypeX.Playground -> "com.obnerex.mycommunity.playgroundcommunity"
                else ->                     "com.obnerex.mycommunity.ORG_ID_PLACEHOLDER.APP_ID_PLACEHOLDER"
            }
            // In a Playground build, "HelpDesk" gives
            // "CommunityHybridContainer-com.obnerex.mycommunity.playgroundcommunity-HelpDesk".
            return "$communityContainer-$appId-$appName"
        }
    }

    private fun clearAllCookies() {
        val cookieManager = CookieManager.getInstance()
        // Removes every cookie, not only the current user's; with a null callback the removal runs
        // asynchronously and its completion is not observed.
        cookieManager.removeAllCookies(null)
    }
}
