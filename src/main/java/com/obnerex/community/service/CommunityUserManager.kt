package com.obnerex.community.service

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.datastore.core.DataStore
import com.obnerex.community.data.Logger
import com.obnerex.community.model.AuthState
import com.obnerex.community.model.User
import com.obnerex.community.proto.GlobalData
import com.obnerex.community.scopes.AppScope
import com.obnerex.community.scopes.BackgroundScope
import com.salesforce.androidsdk.analytics.SalesforceAnalyticsManager
import com.salesforce.androidsdk.app.SalesforceSDKManager
import com.salesforce.androidsdk.rest.ClientManager
import com.salesforce.androidsdk.rest.RestClient
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.shareIn
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.json.JSONObject

/**
 * 15 × 60 × 1000 = 900,000 ms; the L suffix makes the product a Long.
 */
const val REFRESH_SESSION_TIME_MS = 15 * 60 * 1000L // 15 Minute Timeout

/**
 * Manages the user interacting with the app.
 *
 * To get notified of [User] changes, check [user] and the [isLoggedIn] flow.
 *
 * To figure out whether the user logged in, call [isLoggedIn].
 *
 * @property sdkManager (Internal) SFDX SalesforceSDKManager that wraps the SFDX user account manager.
 * @property logger A logger.
 * @param dataStore is global data, which is handed to the session update service.
 */
class CommunityUserManager(
    private val sdkManager: SalesforceSDKManager,
    internal val logger: Logger,
    dataStore: DataStore<GlobalData>,
) : UserManager {
    private val tokenRefreshService = TokenRefreshServiceImpl(sdkManager)
    /**
     * [REFRESH_SESSION_TIME_MS] is the window within which a timer refresh is skipped.
     */
    internal val updateSessionService =
        UpdateSessionServiceImpl(tokenRefreshService, dataStore, REFRESH_SESSION_TIME_MS)
    internal val executor = Executors.newSingleThreadExecutor()

    /**
     * Empty until updateAll first runs, so refresh or one of the session refresh methods must run
     * before user or authState are read.
     */
    private val atomicUser = AtomicReference<User>()

    private val restClient = MutableStateFlow<RestClient?>(null)

    @Deprecated("This method is intended for limited internal usage; do not use it to access an analytics manager!")
    val analyticsManager = MutableStateFlow<SalesforceAnalyticsManager?>(null)

    private val _activeUser = MutableStateFlow<User?>(null)

    /**
     * filterNotNull skips the initial null, so collectors wait for the first refresh. Lazily
     * starts on the first subscriber and never stops, and replay = 1 hands late subscribers the
     * last state.
     */
    override val isLoggedIn = _activeUser.filterNotNull()
        .map { it is User.LoggedIn }
        .shareIn(BackgroundScope, SharingStarted.Lazily, replay = 1)

    /**
     * The nulls emitted by invalidateAll are dropped, so during invalidation authKey keeps
     * replaying the previous token.
     */
    override val authKey = restClient
        .filterNotNull()
        .map { it.authToken }
        .shareIn(BackgroundScope, SharingStarted.Lazily, replay = 1)

    override val user: User
        get() = atomicUser.get()

    override val authState: AuthState
        get() = if (sdkManager.isLoggingOut) AuthState.LoggingOut
        else when (user) {
            is User.LoggedIn -> AuthState.IsLoggedIn
            is User.Guest -> AuthState.NotLoggedIn
        }

    private fun updateAll(restClient: RestClient, analyticsManager: SalesforceAnalyticsManager, user: User) {
        // Only the User subclass name is logged, never account data.
        val loggableUserName = user::class.simpleName

        // The REST client and analytics manager are published before the user, so a collector
        // reacting to the new user finds matching clients already set.
        this.restClient.tryEmit(restClient)
        logger.i("The cached REST client was updated.")

        this.analyticsManager.tryEmit(analyticsManager)
        logger.i("The cached analytics manager was updated.")

        atomicUser.set(user)
        _activeUser.value = user
        logger.i("The cached user has been updated to $loggableUserName.")
    }

    /**
     * Ensures that no [com.obnerex.community.service.CommunityUserManager.restClient] or
     * [com.obnerex.community.service.CommunityUserManager.analyticsManager] calls are made
     * until the client has been reset.
     */
    internal fun invalidateAll() {
        /*
        Note: Nullify all Rest client and Analytics Manager states while a change (e.g., logout) is in progress, to make
        sure that nobody can make requests (API calls or auth refresh) with a stale Rest client.
        */
        restClient.tryEmit(null)
        logger.i("The cached REST client was invalidated. No network requests should start until a valid one is set.")

        analyticsManager.tryEmit(null)
    }

    /**
     * The user manager's [com.obnerex.community.service.CommunityUserManager.refresh] method
     * runs in the same thread as this method.
     */
    internal fun refreshUnsafe() {
        val msdkUser = sdkManager.userAccountManager.currentUser

        // No SDK account means the unauthenticated client and a Guest user.
        if (msdkUser == null) {
            val restClient = sdkManager.clientManager.peekUnauthenticatedRestClient()
            val analyticsManager = SalesforceAnalyticsManager.getUnauthenticatedInstance()
            updateAll(
                restClient = restClient,
                analyticsManager = analyticsManager,
                user = User.Guest,
            )
        } else {
            /*
            Note that even if a user account exists, the REST client may not be available.
            */
            val restClient: RestClient
            val analyticsManager: SalesforceAnalyticsManager
            val user: User.LoggedIn
            // updateAll sits inside the try, so a failure anywhere here, including while
            // publishing, falls back to Guest. Both catch branches do the same thing, and the
            // cached state always ends up set.
            try {
                restClient = sdkManager.clientManager.peekRestClient(msdkUser)
                analyticsManager = SalesforceAnalyticsManager.getInstance(msdkUser, msdkUser.communityId)
                user = User.LoggedIn(msdkUser.communityLevelFilenameSuffix, msdkUser.toBundle())
                updateAll(
                    restClient = restClient,
                    analyticsManager = analyticsManager,
                    user = user,
                )
            } catch (e: ClientManager.AccountInfoNotFoundException) {
                val guestRestClient = sdkManager.clientManager.peekUnauthenticatedRestClient()
                val guestAnalyticsManager = SalesforceAnalyticsManager.getUnauthenticatedInstance()
                updateAll(
                    restClient = guestRestClient,
                    analyticsManager = guestAnalyticsManager,
                    user = User.Guest,
                )
            } catch (e: Throwable) {
                val guestRestClient = sdkManager.clientManager.peekUnauthenticatedRestClient()
                val guestAnalyticsManager = SalesforceAnalyticsManager.getUnauthenticatedInstance()
                updateAll(
                    restClient = guestRestClient,
                    analyticsManager = guestAnalyticsManager,
                    user = User.Guest,
                )
            }
        }
    }

    /**
     * Ensures that all of the following properties are reset to be accurate:
     * [com.obnerex.community.service.CommunityUserManager.authState],
     * [com.obnerex.community.service.CommunityUserManager.user],
     * [com.obnerex.community.service.CommunityUserManager.isLoggedIn],
     * [com.obnerex.community.service.CommunityUserManager.restClient], and
     * [com.obnerex.community.service.CommunityUserManager.analyticsManager].
     *
     * This should be called after [com.obnerex.community.service.CommunityUserManager.logout]
     * and after the user logs in again.
     */
    override suspend fun refresh() = runBlocking {
        logger.i("Refreshing users")
        invalidateAll()
        refreshUnsafe() // This intentionally re-assigns all states to be correct.
        logger.i("Finished refreshing users")
    }

    /**
     * Refreshes the access token using the refresh token of the current user if the user was logged in. This function
     * does nothing to the session if no user is logged in. Works even when the user isn't
     * in the foreground visually.
     *
     * Note: Although the access token is refreshed, all of the following might not be.
     * - [com.obnerex.community.service.CommunityUserManager.authKey]
     * - [com.obnerex.community.service.CommunityUserManager.user]
     * - [com.obnerex.community.service.CommunityUserManager.isLoggedIn]
     * - [com.obnerex.community.service.CommunityUserManager.restClient]
     * - [com.obnerex.community.service.CommunityUserManager.analyticsManager]
     */
    override suspend fun refreshSession() = runBlocking {
        // The cached client is cleared before the token refresh and rebuilt afterwards by
        // refreshUnsafe, so it carries the new token.
        invalidateAll()
        if (authState != AuthState.IsLoggedIn) {
            logger.i("The session refresh was not performed; no user is logged in.")
        } else {
            logger.i("The session refresh is about to start.")
            withContext(BackgroundScope.coroutineContext) {
                updateSessionService.updateSession()
            }
            logger.i("The session refresh is complete.")
        }

        refreshUnsafe() // This intentionally re-assigns all states to be correct.
    }

    /**
     * Refreshes the access token using the refresh token of the current user if the user was logged in and if it wasn't
     * refreshed in the last 15 minutes. This function works even when the user isn't in the foreground visually.
     *
     * Note: Although the access token is refreshed, all of the following might not be.
     * - [com.obnerex.community.service.CommunityUserManager.authKey]
     * - [com.obnerex.community.service.CommunityUserManager.user]
     * - [com.obnerex.community.service.CommunityUserManager.isLoggedIn]
     * - [com.obnerex.community.service.CommunityUserManager.restClient]
     * - [com.obnerex.community.service.CommunityUserManager.analyticsManager]
     *
     * @return The number of milliseconds until the session refresh (without force) will be made again, or
     * -1L when no user is logged in.
     */
    override suspend fun refreshSessionByTimer(): Long = withContext(BackgroundScope.coroutineContext) {
        // The single-thread executor runs this whole invalidate, refresh and re-read sequence and
        // every logout one at a time, so none of them interleave. get() holds the calling
        // background thread until the task finishes.
        executor.submit(Callable {
            invalidateAll()
            // invalidateAll does not clear atomicUser, so authState here still reflects the user
            // cached by the previous refresh.
            val nextRefreshDelayMs = if (authState == AuthState.IsLoggedIn) {
                logger.i("The session refresh is about to start.")
                val delayMsRemaining = updateSessionService.updateSessionByTimer()
                // A positive value means the last refresh is still inside the 15-minute window and
                // nothing was sent. For example, 300000 is logged as 300s; 0 or less means a
                // refresh ran.
                if (delayMsRemaining > 0) {
                    logger.i("The session refresh was not needed at this time and will start ${delayMsRemaining / 1000}s from now.")
                } else {
                    logger.i("The session refresh is complete.")
                }

                delayMsRemaining
            } else {
                logger.i("The session refresh was not performed; no user is logged in.")

                // User isn't logged in
                -1L
            }

            // Runs on both branches so the cached client, analytics manager and user are rebuilt
            // even when no refresh happened.
            refreshUnsafe() // This intentionally re-assigns all states to be correct.

            nextRefreshDelayMs
        }).get()
    }

    /**
     * Refreshes the session by the timer for as long as the app runs, waiting the returned time or,
     * with no user logged in, [REFRESH_SESSION_TIME_MS].
     */
    suspend fun init() {
        while (true) {
            val delayMs = refreshSessionByTimer()
            delay(if (delayMs > 0) delayMs else REFRESH_SESSION_TIME_MS)
        }
    }

    /**
     * Same as [com.salesforce.androidsdk.app.SalesforceSDKManager.logout] but runs on the manager's executor
     * and logs the logout. [refresh] should be called after the user logs in again.
     */
    override suspend fun logout(frontActivity: Activity?, showLoginPage: Boolean) {
        executor.submit(Callable {
            logger.i("The user is about to be logged out.")
            // Runs on the executor so it cannot overlap a timer-driven session refresh.
            sdkManager.logout(frontActivity, showLoginPage)
            logger.i("The user is logged out. They may see the login activity now.")
        }).get()
    }

    /**
     * Starts the SDK's login activity and logs the login attempt.
     */
    override fun login(context: Context) {
        logger.i("The login activity is about to be started.")
        // Launched on AppScope, so login returns before the activity is started.
        AppScope.launch {
            val startingBundle = Bundle()
            val loginExtras = sdkManager.loginOptions.asBundle()
            val loginIntent = Intent(context, SalesforceSDKManager.getInstance().loginActivityClass)
            // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
            if (context !is Activity) {
                loginIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            } else {
                loginIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            }

            loginIntent.putExtras(loginExtras)
            startingBundle.putParcelable("intent", loginIntent)
            context.startActivity(loginIntent)
            logger.i("The login activity should be starting.")
        }
    }

    /**
     * @param path a relative URL path, such as `/my-portal/services/data/v48.0/sobjects/ContentVersion`, or a valid URL.
     */
    override suspend fun resolveUrl(path: String): String {
        // first() returns the current value at once, so while the client is invalidated the path
        // is returned unchanged.
        val restClient = this.restClient.first()
        val info = restClient?.clientInfo
        return if (info != null) {
            info.resolveUrl(path).toString()
        } else {
            path
        }
    }

    /**
     * Resolves the frontdoor URL for [url].
     */
    override suspend fun getFrontdoorUrl(
        url: String,
    ): String {
        val restClient = getRestClient()
        // The result is the instance URL plus /secur/frontdoor.jsp with sid set to the access
        // token, retURL set to url, and display=touch.
        val baseUrl = restClient.clientInfo?.instanceUrlAsString + "/secur/frontdoor.jsp?"

        return baseUrl.toHttpUrlOrNull()
            ?.newBuilder()
            ?.addQueryParameter("sid", restClient.authToken)
            ?.addQueryParameter("retURL", url)
            ?.addQueryParameter("display", "touch")
            ?.build()
            .toString()
    }

    /**
     * Get hybrid like JSONCredentials from current MSDK.
     */
    override val jsonCredentials: JSONObject? get() {
        // A Guest gets null even though an unauthenticated client is cached.
        return if (user is User.LoggedIn) {
            restClient.value?.jsonCredentials
        } else {
            null
        }
    }

    /**
     * Applies the same fallback as refreshUnsafe but does not touch the cached state.
     */
    fun retrieveAnalyticsManager(): SalesforceAnalyticsManager {
        return sdkManager.userAccountManager.currentUser.let { account ->
            if (account != null) {
                try {
                    SalesforceAnalyticsManager.getInstance(account, account.communityId)
                } catch (e: Throwable) {
                    SalesforceAnalyticsManager.getUnauthenticatedInstance()
                }
            } else {
                SalesforceAnalyticsManager.getUnauthenticatedInstance()
            }
        }
    }

    suspend fun getRestClient(): RestClient {
        var restClient = this.restClient.first()
        // A null here means the client was invalidated. The SDK client is read directly and cached
        // again.
        if (restClient == null) {
            restClient = msdkGetRestClient()
            this.restClient.tryEmit(restClient)
        }
        return restClient
    }

    /**
     * Retrieves the MSDK rest client from the ClientManager; the unauthenticated one when no user is logged in.
     */
    private fun msdkGetRestClient(): RestClient {
        val msdkUser = sdkManager.userAccountManager.currentUser
        return if (msdkUser == null) {
            sdkManager.clientManager.peekUnauthenticatedRestClient()
        } else {
           // Unlike in refreshUnsafe, exceptions from peekRestClient propagate to the caller.
           sdkManager.clientManager.peekRestClient(msdkUser)
        }
    }
}
