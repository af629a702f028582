/*
 * Builds the set of developer actions offered by the SDK's developer menu, choosing which actions
 * to include from the build type reported by the facade, and lists label/value facts about the
 * build for an info screen. getDevActions picks a DevDialogStatus and then chains private
 * extension functions on one LinkedHashMap; each adds a title-to-handler entry and returns the
 * same map, so insertion order becomes menu order. Handlers capture the front activity and resolve
 * the lazy managers only when tapped, apart from addLogout, which checks the user while the map is
 * being built. Most handlers launch coroutines in the constructor scope, in the network or
 * background scope, or in the activity itself.
 */
package com.obnerex.community.sdk

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import com.meltafen.facade.extensions.BuildTypeX
import com.meltafen.facade.extensions.buildTypeX
import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.activity.ui.bottomdrawer.BottomDrawerMenuItem
import com.obnerex.community.activity.startFeedbackActivity
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.app.toast
import com.obnerex.community.model.User
import com.obnerex.community.playground.PlaygroundManager
import com.obnerex.community.playground.Uninitialized
import com.obnerex.community.playground.ValidCommunity
import com.obnerex.community.scopes.BackgroundScope
import com.obnerex.community.scopes.NetworkScope
import com.obnerex.community.sdk.DevAction.CrashApp
import com.obnerex.community.sdk.DevAction.HideButtonForThisSession
import com.obnerex.community.sdk.DevAction.Logout
import com.obnerex.community.sdk.DevAction.PlaygroundSelector
import com.obnerex.community.sdk.DevAction.RevokeAccessToken
import com.obnerex.community.sdk.DevAction.SandboxSwitcher
import com.obnerex.community.sdk.DevAction.SendFeedback
import com.obnerex.community.sdk.DevAction.ShowBuildInfo
import com.obnerex.community.sdk.DevAction.TestDatePicker
import com.obnerex.community.sdk.DevAction.TestPromptForLogin
import com.obnerex.community.sdk.DevAction.UrlManagement
import com.obnerex.community.sdk.DevDialogStatus.Dev
import com.obnerex.community.sdk.DevDialogStatus.Disabled
import com.obnerex.community.sdk.DevDialogStatus.PlaygroundDev
import com.obnerex.community.sdk.DevDialogStatus.PlaygroundRelease
import com.obnerex.community.service.CommunityUserManager
import com.salesforce.androidsdk.accounts.UserAccount
import com.salesforce.androidsdk.app.SalesforceSDKManager
import com.salesforce.androidsdk.config.LoginServerManager
import com.salesforce.androidsdk.push.PushMessaging
import com.salesforce.mysalesforce.facade.dsl.AndroidFacade3
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * The managers arrive as Lazy values, so none of them is resolved until a getter or handler reads
 * it.
 */
class DevActionManager(
    private val application: Application,
    private val facade: AndroidFacade3,
    private val lazyLoginServerManager: Lazy<LoginServerManager>,
    private val lazyUserManager: Lazy<CommunityUserManager>,
    private val lazyPlaygroundManager: Lazy<PlaygroundManager>,
    private val scope: CoroutineScope
) {
    /**
     * Dev and PlaygroundDev add to the caller's map and return that same instance;
     * PlaygroundRelease and Disabled ignore it and return a new map. For PlaygroundRelease the
     * resulting menu order is playground selector, URL management, send feedback, then hide
     * button. Re-putting a key that a LinkedHashMap already holds keeps its old position, so "must
     * be last" only holds when the hide-button title is not already in the map.
     */
    suspend fun getDevActions(
        frontActivity: Activity?,
        existing: LinkedHashMap<String, SalesforceSDKManager.DevActionHandler>
    ): LinkedHashMap<String, SalesforceSDKManager.DevActionHandler> {
        // The when is exhaustive over DevDialogStatus, so adding a status forces a new branch
        // here.
        return when (getDevDialogStatus()) {
            DevDialogStatus.Dev -> {
                existing
                    .addSendEventLogs(frontActivity)
                    .addSandboxSwitcherActivity(frontActivity)
                    .addRevokeAccessToken()
                    .addCrashApp()
                    .addShowBuildInfo(frontActivity)
                    .addLogout(frontActivity)
                    .addManualTests(frontActivity)

                    // this must be last
                    .addDismissFabButton()
            }
            DevDialogStatus.PlaygroundDev -> {
                existing
                    .addSendEventLogs(frontActivity)
                    .addStartPlaygroundSelector(frontActivity)
                    .addStartUrlManagementActivity(frontActivity)
                    .addRevokeAccessToken()
                    .addCrashApp()
                    .addShowBuildInfo(frontActivity)
                    .addLogout(frontActivity)
                    .addManualTests(frontActivity)

                    // this must be last
                    .addDismissFabButton()
            }
            DevDialogStatus.PlaygroundRelease -> {
                // Starting from an empty map drops every entry the caller passed in.
                LinkedHashMap<String, SalesforceSDKManager.DevActionHandler>()
                    .addStartPlaygroundSelector(frontActivity)
                    .addStartUrlManagementActivity(frontActivity)
                    .addSendEventLogs(frontActivity)

                    // this must be last
                    .addDismissFabButton()
            }
            DevDialogStatus.Disabled -> {
                // An empty map means no developer actions are offered.
                LinkedHashMap()
            }
        }
    }

    /**
     * The list is flat and alternates label then value, giving seven pairs; readers must take the
     * items two at a time. The first four values are fixed literals, while the rest are read each
     * time this is called.
     */
    fun getDevSupportInfo(): List<String> = mutableListOf(
        "Commit", "384f18b",
        "Id", "com.obnerex.mycommunity.APP_ID",
        "Version", "11.0.1",
        "Version code", "110000001",
        "Build type", facade.buildType ?: "Unknown",
        "Marketing Cloud profile id", GlobalServices.marketingCloudManager.profileId.value ?: "Not available yet",
        "Push status", when (val user = lazyUserManager.value.user) {
            is User.Guest -> "Not registered (no user)"
            is User.LoggedIn -> {
                // The logged-in user's bundle is wrapped in a UserAccount so the push library can
                // check that account's registration.
                if (PushMessaging.isRegistered(application, UserAccount(user.bundle))) {
                    "Registered"
                } else {
                    "Not registered"
                }
            }
        },
        "Community URL", when (val buildXType = facade.buildTypeX) {
            is BuildTypeX.Playground -> {
                // runBlocking holds the calling thread until the playground manager returns the
                // community.
                val playgroundValue = runBlocking { lazyPlaygroundManager.value.getCommunity() }
                // A ValidCommunity shows its URL; Uninitialized shows a placeholder label.
                when (playgroundValue) {
                    is ValidCommunity -> playgroundValue.communityUrl.toString()
                    is Uninitialized -> "Uninitialized"
                }
            }
            is BuildTypeX.Publisher -> buildXType.communityServer.url.toString()
        }
    )

    /**
     * Only the build type decides the status: a Playground build gives PlaygroundRelease and a
     * Publisher build gives Disabled.
     */
    private fun getDevDialogStatus(): DevDialogStatus =
        when (facade.buildTypeX) {
            is BuildTypeX.Playground -> PlaygroundRelease
            is BuildTypeX.Publisher -> Disabled
        }

    /**
     * Every status except Disabled enables dev support, so with the mapping above a Playground
     * build returns true and a Publisher build returns false.
     */
    val isDevSupportEnabled: Boolean get() {
        return when (getDevDialogStatus()) {
            PlaygroundDev,
            Dev,
            PlaygroundRelease
                -> true

            Disabled
                -> false
        }
    }

    /**
     * The handler does nothing in this code; the entry is kept only for its title.
     */
    private fun LinkedHashMap<String, SalesforceSDKManager.DevActionHandler>.addDismissFabButton():
        LinkedHashMap<String, SalesforceSDKManager.DevActionHandler> {
            return this.also {
                it[HideButtonForThisSession.title] = SalesforceSDKManager.DevActionHandler {
                    // No op.
                }
            }
        }

    private fun LinkedHashMap<String, SalesforceSDKManager.DevActionHandler>.addSendEventLogs(
        frontActivity: Activity?
    ): LinkedHashMap<String, SalesforceSDKManager.DevActionHandler> {
        return this.also {
            // With a null front activity, the entry still appears but tapping it does nothing.
            it[SendFeedback.title] = SalesforceSDKManager.DevActionHandler {
                frontActivity?.startFeedbackActivity()
            }
        }
    }

    private suspend fun LinkedHashMap<String, SalesforceSDKManager.DevActionHandler>.addRevokeAccessToken():
        LinkedHashMap<String, SalesforceSDKManager.DevActionHandler> {

        // Tapping launches in NetworkScope. A guest user or a missing selected login server ends
        // with a toast. Otherwise the access token goes to the login server's revoke endpoint in a
        // request sent with the REST client's OkHttp client, and the response string is discarded.
        this[RevokeAccessToken.title] = SalesforceSDKManager.DevActionHandler {
            NetworkScope.launch {
                when (val user = lazyUserManager.value.user) {
                    is User.Guest -> {
                        toast("Cannot revoke access token: no user logged in.")
                    }
                    is User.LoggedIn -> {
                        val loginServer: LoginServerManager.LoginServer? = lazyLoginServerManager
                            .value
                            .getSelectedLoginServer()
                        if (loginServer == null) {
                            toast("Cannot revoke access token: no login server for the current user.")

                        } else {
                            // sendSyncForString blocks, so the request is kept on the network
                            // scope's context.
                            withContext(NetworkScope.coroutineContext) {
                                val client = lazyUserManager.value.getRestClient()
                                // Uri.encode percent-encodes the token for the query string, so a
                                // token "a+b/c" is sent as "a%2Bb%2Fc".
                                val url = loginServer.url +
                                    "/services/oauth2/revoke?token=${Uri.encode(UserAccount(user.bundle).authToken)}"
                                val req = Request.Builder().url(url).build()
                                GlobalServices.okHttpRestService
                                    .withClient(client.okHttpClient)
                                    .sendSyncForString(req)
                            }
                        }
                    }
                }
            }
        }
        // Returning the receiver lets the chain in getDevActions continue.
        return this
    }

    private fun LinkedHashMap<String, SalesforceSDKManager.DevActionHandler>.addCrashApp():
        LinkedHashMap<String, SalesforceSDKManager.DevActionHandler> {

        return this.also {
            it[CrashApp.title] = SalesforceSDKManager.DevActionHandler {
                // The coroutine starts in the manager's scope and then switches to the background
                // context before throwing. The exception surfaces inside that coroutine, not on
                // the thread that tapped the entry.
                scope.launch {
                    withContext(BackgroundScope.coroutineContext) {
                        crashAppInBackground()
                    }
                }
            }
        }
    }

    private fun LinkedHashMap<String, SalesforceSDKManager.DevActionHandler>.addShowBuildInfo(
        frontActivity: Activity?
    ): LinkedHashMap<String, SalesforceSDKManager.DevActionHandler> {

        return this.also {
            // A null front activity makes the tap a no-op.
            it[ShowBuildInfo.title] = SalesforceSDKManager.DevActionHandler {
                frontActivity?.startActivity(
                    Intent(frontActivity, CommunityDevInfoActivity::class.java)
                )
            }
        }
    }

    private fun LinkedHashMap<String, SalesforceSDKManager.DevActionHandler>.addLogout(
        frontActivity: Activity?
    ): LinkedHashMap<String, SalesforceSDKManager.DevActionHandler> {

        return this.also {
            // The check runs while the map is built, not on tap. A user who logs in afterwards
            // gets no Logout entry until the map is rebuilt, and a user who logs out afterwards
            // still sees it.
            if (lazyUserManager.value.user is User.LoggedIn) {
                addAction(this, Logout, scope) { lazyUserManager.value.logout(frontActivity) }
            }
        }
    }

    private fun LinkedHashMap<String, SalesforceSDKManager.DevActionHandler>.addStartPlaygroundSelector(
        frontActivity: Activity?
    ): LinkedHashMap<String, SalesforceSDKManager.DevActionHandler> {

        return this.also {
            // The selector needs an activity to start from; with a null front activity nothing
            // happens.
            addAction(this, PlaygroundSelector, scope) {
                frontActivity?.let {
                    lazyPlaygroundManager.value.startSelectorActivity(frontActivity)
                }
            }
        }
    }

    private fun LinkedHashMap<String, SalesforceSDKManager.DevActionHandler>.addStartUrlManagementActivity(
        frontActivity: Activity?
    ): LinkedHashMap<String, SalesforceSDKManager.DevActionHandler> {

        return this.also {
            // This behaves like the selector: it does nothing without a front activity and runs in
            // the manager's scope.
            addAction(this, UrlManagement, scope) {
                frontActivity?.let {
                    lazyPlaygroundManager.value.startUrlManagementActivity(frontActivity)
                }
            }
        }
    }

    private fun LinkedHashMap<String, SalesforceSDKManager.DevActionHandler>.addSandboxSwitcherActivity(
        frontActivity: Activity?
    ): LinkedHashMap<String, SalesforceSDKManager.DevActionHandler> {

        return this.also {
            // The sandbox switcher is only added for the Dev status and starts from the front
            // activity the same way.
            addAction(this, SandboxSwitcher, scope) {
                frontActivity?.let {
                    lazyPlaygroundManager.value.startSandboxSwitcherActivity(frontActivity)
                }
            }
        }
    }

    /**
     * Only added when the front activity is a [CommunitiesWebviewActivity]; the actions run in its scope.
     */
    private fun LinkedHashMap<String, SalesforceSDKManager.DevActionHandler>.addManualTests(
        frontActivity: Activity?
    ): LinkedHashMap<String, SalesforceSDKManager.DevActionHandler> {

        return this.also {
            if (frontActivity is CommunitiesWebviewActivity) {
                // The date picker test is put first, so it appears above the login prompt test.
                addAction(this, TestDatePicker, frontActivity) { frontActivity.testDatePicker() }
                addAction(this, TestPromptForLogin, frontActivity) { frontActivity.testPromptForLogin() }
            }
        }
    }

}

/**
 * Puts [action] under its title; tapping it runs [block] in [scope].
 */
fun addAction(
    actions: LinkedHashMap<String, SalesforceSDKManager.DevActionHandler>,
    action: DevAction,
    scope: CoroutineScope,
    block: suspend () -> Unit
) {
    // Each tap launches a new coroutine, so repeated taps can run block concurrently. Reusing an
    // action's title replaces the earlier handler but keeps its slot in the map's order.
    actions[action.title] = SalesforceSDKManager.DevActionHandler { scope.launch { block() } }
}

/**
 * The Nothing return type tells callers this function never returns normally.
 */
fun crashAppInBackground(): Nothing = throw RuntimeException("Crash app dev action")

/**
 * The menu rows for these actions, in order, each with the icon of the [DevAction] of its title.
 */
fun LinkedHashMap<String, SalesforceSDKManager.DevActionHandler>.toMenuItemsWithIcons(): List<BottomDrawerMenuItem> =
    map { (title, handler) -> BottomDrawerMenuItem(DevAction.getWithIcon(title), handler) }
