/*
 * Holds the app-wide services as one object of lazily built singletons, each created on first read
 * from the other services it needs, so one first access can build a whole chain: userManager pulls
 * in sdkManager and logger. application must be set before anything that reads it is touched.
 * Services that other constructors take as Lazy, such as the user manager, logger and rest
 * service, are kept in separate Lazy fields so they can be handed over without being created. It
 * also starts the main activity, refreshes the session and schedules the Chatter job.
 */
package com.obnerex.community.app

import android.app.Activity
import android.app.Application
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Intent
import java.util.concurrent.TimeUnit
import android.net.ConnectivityManager

import com.obnerex.community.activity.ACTION_RESET_WEBVIEW_IF_NEEDED
import com.obnerex.community.activity.CommunitiesLoginActivity
import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.activity.UrlManagementRepositoryImpl
import com.obnerex.community.activity.UrlTestManager
import com.obnerex.community.activity.login.LoginBarManager
import com.obnerex.community.ailtn.AndroidTime
import com.obnerex.community.ailtn.CommunityEventStoreManager
import com.obnerex.community.ailtn.NetworkConnectivity
import com.obnerex.community.ailtn.NetworkConnectivityImpl
import com.obnerex.community.ailtn.SessionManager
import com.obnerex.community.biometrics.Biometrics
import com.obnerex.community.data.GlobalDatabase
import com.obnerex.community.data.Logger
import com.obnerex.community.deeplink.DeepLinkManagerImpl
import com.obnerex.community.downloads.CommunityNativeDownloadManager
import com.obnerex.community.downloads.DownloadRequestProcessorImpl
import com.obnerex.community.downloads.NativeDownloadManager
import com.obnerex.community.drawer.DrawerManager
import com.obnerex.community.enhanceddomain.EnhancedDomainManager
import com.obnerex.community.faultcheck.AccessFaultManager
import com.obnerex.community.faultcheck.UriMemoryManager
import com.obnerex.community.feedback.AppCenterLogUploader
import com.obnerex.community.feedback.CommunityLocalLogConsumer
import com.obnerex.community.feedback.FeedbackManager
import com.obnerex.community.logging.CommunityLogger
import com.obnerex.community.marker.GlobalMarkerScope
import com.obnerex.community.navigation.FrontDoorManager
import com.obnerex.community.playground.PlaygroundManager
import com.obnerex.community.playground.PlaygroundManagerImpl
import com.obnerex.community.playground.UrlManagementRepository
import com.obnerex.community.push.NotificationStatusUpdater
import com.obnerex.community.scopes.AppScope
import com.obnerex.community.scopes.BackgroundScope
import com.obnerex.community.sdk.AuthConfigUpdater
import com.obnerex.community.sdk.CommunityLoginServerManager
import com.obnerex.community.sdk.CommunitySDKManager
import com.obnerex.community.sdk.CurrentCommunityUrlManager
import com.obnerex.community.sdk.DevActionManager
import com.obnerex.community.security.CommunitySecurity
import com.obnerex.community.service.AppServices
import com.obnerex.community.service.CommunityUserManager
import com.obnerex.community.service.OkHttpRestService
import com.obnerex.community.sfdcid.GdprRedactor
import com.obnerex.community.datastore.globalData
import com.obnerex.community.uri.ManagedUrlManagerImpl
import com.obnerex.community.uri.MatchLocationManagerImpl
import com.obnerex.community.uri.MutableManagedUrlSourceImpl
import com.obnerex.community.uri.SlashSValidator
import com.obnerex.community.webview.RequestInterceptor
import com.obnerex.community.webview.WebkitManager
import com.meltafen.facade.extensions.buildTypeX
import com.salesforce.mysalesforce.facade.build.buildFacade
import com.salesforce.mysalesforce.facade.dsl.AndroidFacade3
import com.salesforce.mysalesforce.facade.dsl.v3.facade.features.SecuritySDK
import com.squareup.sqldelight.android.AndroidSqliteDriver
import com.obnerex.community.enhanceddomain.EnhancedDomainManagerImpl
import com.obnerex.community.uri.SlashSValidatorImpl
import com.obnerex.community.activity.UrlTestManagerImpl
import com.obnerex.community.navigation.CommunityFrontDoorManager
import com.obnerex.community.webview.BundledAssetRequestInterceptor

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collect

/**
 * Target class for startMainActivity, and the main activity handed to the SDK manager.
 */
val MAIN_ACTIVITY_CLASS = CommunitiesWebviewActivity::class.java

/**
 * Wraps the block in a Kotlin lazy, which by default runs it at most once under a lock, and passes
 * that to Testable; facade and networkConnectivity read their values through these wrappers as
 * property delegates.
 */
fun <T> testable(block: () -> T): Testable<T> = Testable(lazy(block))

/**
 * A collection of global (in the truest sense) services shared throughout the application.
 */
object GlobalServices {

    // Must be assigned before the first read of any service whose factory uses it; reading it
    // earlier throws UninitializedPropertyAccessException.
    lateinit var application: Application

    internal val globalScope: AppScope by lazy { createGlobalScope() }

    private val localLogConsumer: CommunityLocalLogConsumer by lazy { createLocalLogConsumer() }
    private val appCenterLogUploader: AppCenterLogUploader by lazy { createAppCenterLogUploader() }
    private val androidTime: AndroidTime by lazy { createAndroidTime() }
    // Kept as a Lazy so sdkManager can receive it without creating it; drawerManager delegates to
    // this same instance.
    private val lazyDrawerManager: Lazy<DrawerManager> = lazy { createDrawerManager() }
    val drawerManager by lazyDrawerManager
    // OkHttpRestService receives the updater lambda and decides when to call it; each call
    // launches a coroutine on globalScope, so the caller does not wait while the user manager
    // supplies its rest client.
    private val lazyOkhttpRest: Lazy<OkHttpRestService> = lazy {
        createOkHttpRestService {
            // Hands the OkHttp client of the user's rest client over to the rest service
            globalScope.launch {
                val restClient = userManager.getRestClient()
                okHttpRestService.withClient(restClient.okHttpClient)
            }
        }
    }
    val okHttpRestService by lazyOkhttpRest
    // Building the user manager reads sdkManager and logger, so the first userManager access
    // creates both.
    private val lazyUserManager: Lazy<CommunityUserManager> = lazy {
        CommunityUserManager(
            sdkManager = sdkManager,
            logger = logger,
            dataStore = application.globalData
        )
    }
    val userManager by lazyUserManager

    // Null when the facade's features carry no security SDK.
    val security: SecuritySDK? by lazy { facade.features.securitySDK }
    // lazyOf(sdkManager) reads sdkManager at once, so the first logger access also builds the SDK
    // manager, which itself only receives lazyLogger as a Lazy. The redactor's builder settings
    // name four characters left visible at the end, with only user ids redacted.
    private val lazyLogger: Lazy<Logger> = lazy {
        CommunityLogger(
            lazySdkManager = lazyOf(sdkManager),
            redactor = GdprRedactor.builder()
                .nonRedactedLength(4)
                .anchorNonRedacted(GdprRedactor.Anchor.END)
                .redactUserIdsOnly(true)
                .build()
        ).apply {
            // Runs once, when the logger is first created, so AppServices is bound to this same
            // instance.
            AppServices.bindLogger(this)
        }
    }
    val logger by lazyLogger
    private val lazyLoginServerManager: Lazy<CommunityLoginServerManager> = lazy { createLoginServerManager() }
    val loginServerManager by lazyLoginServerManager

    // Public Lazy so the SDK manager can take it unforced; DevActionManager in turn gets the login
    // server, user and playground managers only as Lazy handles.
    val lazyDevActionManager: Lazy<DevActionManager> = lazy {
        DevActionManager(
            application = application,
            facade = facade,
            lazyLoginServerManager = lazyLoginServerManager,
            lazyUserManager = lazyUserManager,
            lazyPlaygroundManager = lazyPlaygroundManager,
            scope = globalScope
        )
    }
    // Every collaborator except application, facade and the activity classes is passed as a Lazy,
    // so building the SDK manager does not by itself create the user, rest, drawer, logger or
    // login server managers.
    val sdkManager by lazy {
        CommunitySDKManager(
            context = application,
            mainActivity = MAIN_ACTIVITY_CLASS,
            loginActivity = CommunitiesLoginActivity::class.java,
            application = application,
            lazyDevActionManager = lazyDevActionManager,
            facade = facade,
            lazyUserManager = lazyUserManager,
            lazyRestService = lazyOkhttpRest,
            lazyDrawerManager = lazyDrawerManager,
            lazyLogger = lazyLogger,
            lazyLoginServerManager = lazyLoginServerManager
        )
    }

    // Kept as a private Lazy so DevActionManager can take it without creating it.
    private val lazyPlaygroundManager: Lazy<PlaygroundManager> = lazy {
        PlaygroundManagerImpl(
            buildTypeX = buildFacade.buildTypeX,
            globalData = application.globalData,
            sdkManager = sdkManager
        )
    }
    val playgroundManager by lazyPlaygroundManager

    // First access builds the SDK manager, user manager, facade, marker scope and secrets manager
    // if they do not exist yet.
    val marketingCloudManager: MarketingCloudManager by lazy {
        MarketingCloudManagerImpl(
            application = application,
            sdkManager = sdkManager,
            userManager = userManager,
            marketingCloudItems = facade.features.marketingCloud,
            scope = globalScope,
            markerScope = markerScope,
            secretsManager = secretsManager,
        )
    }

    val feedbackManager: FeedbackManager by lazy { createFeedbackManager() }

    val markerScope: GlobalMarkerScope by lazy { createMarkerScope() }

    val testableFacade: Testable<AndroidFacade3> = testable {
        createFacade()
    }
    val facade by testableFacade

    val biometrics: Biometrics by lazy { createBiometrics() }

    // The !! throws a NullPointerException if the system returns no ConnectivityManager.
    val testableNetworkConnectivity: Testable<NetworkConnectivity> = testable {
        NetworkConnectivityImpl(
            scope = globalScope,
            connectivityManager = application.getSystemService(ConnectivityManager::class.java)!!,
        )
    }
    val networkConnectivity by testableNetworkConnectivity

    /**
     * The first access also creates userManager.
     */
    val communityEventStoreManager by lazy {
        // Reading logger here also builds the SDK manager, through the logger's own construction.
        CommunityEventStoreManager(
            logger = logger,
            userManager = userManager
        )
    }

    val sessionManager: SessionManager by lazy { createSessionManager() }

    val urlManagementRepository: UrlManagementRepository by lazy {
        // Uses the url queries of the shared database and runs its work on BackgroundScope.
        UrlManagementRepositoryImpl(database.urlQueries, BackgroundScope)
    }

    val uriMemoryManager: UriMemoryManager by lazy { createUriMemoryManager() }

    /**
     * Repository used for calculating access fault type
     */
    val accessFaultManager: AccessFaultManager by lazy {
        createAccessFaultManager()
    }

    val upgradeManager: UpgradeManager by lazy { createUpgradeManager() }

    // managedUrlManager reads managedUrlSource, matchLocationManager is built from
    // managedUrlManager, and deepLinkManager from matchLocationManager, so the first deep link
    // lookup creates all four.
    val managedUrlManager by lazy {
        ManagedUrlManagerImpl(
            facade = facade,
            managedUrlSource = managedUrlSource,
            currentCommunityUrl = CurrentCommunityUrlManager.currentCommunityUrl
        )
    }

    val managedUrlSource: MutableManagedUrlSourceImpl by lazy { createManagedUrlSource() }

    val matchLocationManager: MatchLocationManagerImpl by lazy { createMatchLocationManager() }

    val deepLinkManager: DeepLinkManagerImpl by lazy { createDeepLinkManager() }

    val notificationStatusUpdater: NotificationStatusUpdater by lazy { createNotificationStatusUpdater() }

    val enhancedDomainManager: EnhancedDomainManager by lazy { createEnhancedDomainManager() }

    val requestInterceptor: RequestInterceptor by lazy { createRequestInterceptor() }

    // Opened once on first access from the named SQLite file, with GlobalDatabase.Schema passed to
    // the driver; the URL repository, session manager and URI memory manager all use this single
    // instance.
    val database by lazy { GlobalDatabase(AndroidSqliteDriver(GlobalDatabase.Schema, application, "com.obnerex.community.data.global2.db")) }

    val urlTestManager: UrlTestManager by lazy { createUrlTestManager() }

    val loginBarManager: LoginBarManager by lazy { createLoginBarManager() }

    val slashSValidator: SlashSValidator by lazy { createSlashSValidator() }

    val secretsManager: SecretsManager by lazy { createSecretsManager() }

    val authConfigUpdater: AuthConfigUpdater by lazy { createAuthConfigUpdater() }

    val nativeDownloadManager: NativeDownloadManager by lazy {
        // authKey and isLoggedIn are read from the user manager once, when this manager is built;
        // the request processor sends its calls through okHttpRestService and uses
        // AppServices.sites.
        CommunityNativeDownloadManager(
            context = application,
            authKey = userManager.authKey,
            isLoggedIn = userManager.isLoggedIn,
            markerScope = markerScope,
            downloadRequestProcessor = DownloadRequestProcessorImpl(
                context = application,
                callWithNetworkRequest = okHttpRestService,
                sites = AppServices.sites,
                markerScope = markerScope
            )
        )
    }

    val frontDoorManager: FrontDoorManager by lazy { createFrontDoorManager() }

    val webKitManager: WebkitManager by lazy { createWebKitManager() }

    // Runs the block on globalScope and returns its Job, so the caller can cancel or join it.
    fun globalLaunch(block: suspend CoroutineScope.() -> Unit): Job = globalScope.launch(block = block)

    // Collects on BackgroundScope until the flow ends or the scope is cancelled; emitted values
    // are dropped, so only side effects inside the flow, such as onEach, do anything.
    fun <T> globalCollect(flow: Flow<T>) {
        BackgroundScope.launch { flow.collect() }
    }

    /**
     * Launch an activity that will forcefully clear up everything
     * including finishing your current activity
     */
    internal fun Activity.startMainActivity(refreshIfNeeded: Boolean = false, deeplinkIntent: Intent? = null) {
        logger.i("Launching the main screen for the application")
        // A deep link intent is copied, keeping its data and extras, then retargeted at the main
        // activity class; without one, a plain intent for that class is built.
        val newIntent = if (deeplinkIntent == null) {
            Intent(application, MAIN_ACTIVITY_CLASS)
        } else {
            Intent(deeplinkIntent).setClassName(application, MAIN_ACTIVITY_CLASS.name)
        }.apply {
            // sets the package of the new activity to the application package
            setPackage(GlobalServices.application.packageName)
            // clear the backstack up to the main activity and bring it to the front
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            if (refreshIfNeeded) {
                // The extra is only put when a refresh is wanted.
                putExtra(ACTION_RESET_WEBVIEW_IF_NEEDED, refreshIfNeeded)
            }
        }
        // Started from the receiver activity, which this function does not finish.
        startActivity(newIntent)
    }

    // Order matters: the user is refreshed first, then the session, and only then is the refreshed
    // user passed to CommunitySecurity; the passed manager is used, not the global one.
    internal suspend fun refreshWithSecurity(userManager: CommunityUserManager) {
        userManager.refresh()
        userManager.refreshSession()
        CommunitySecurity.setSession(userManager.user)
    }

    // Read from AndroidTime on every access and never cached.
    val nowInMs: Long get() = androidTime.timeIntervalSince1970()

    /**
     * Schedules the periodic Chatter worker; it reads these services from here when it runs, so
     * only the application is taken from the arguments. Scheduling again replaces the job.
     */
    @Suppress("UNUSED_PARAMETER")
    fun scheduleChatterWorkers(
        application: Application,
        userManager: CommunityUserManager,
        marketingCloudManager: MarketingCloudManager,
        database: GlobalDatabase,
        notificationStatusUpdater: NotificationStatusUpdater,
        currentCommunityUrlManager: CurrentCommunityUrlManager,
        restService: OkHttpRestService,
        pluginHelper: SFNativeManagedPluginHelper,
    ) {
        // CHATTER_JOB_ID identifies the job to JobScheduler; the period is 15 minutes, 900,000 ms,
        // which is the shortest period JobScheduler allows, and any network type satisfies the
        // network condition.
        val job = JobInfo.Builder(CHATTER_JOB_ID, ComponentName(application, ChatterWorker::class.java))
            .setPeriodic(TimeUnit.MINUTES.toMillis(15))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .build()
        // The !! throws if no JobScheduler service is returned.
        application.getSystemService(JobScheduler::class.java)!!.schedule(job)
    }

    val databaseProvider = DatabaseProvider

    // Each factory runs inside its lazy on first access, so any service it reads is built right
    // then; createFeedbackManager, for example, builds the facade, user manager, logger, log
    // uploader and local log consumer.
    private fun createGlobalScope() = AppScope
    private fun createLocalLogConsumer() = CommunityLocalLogConsumer(application, facade, userManager, playgroundManager)
    private fun createAppCenterLogUploader() =
        AppCenterLogUploader(application, logger, facade, localLogConsumer, markerScope)
    private fun createAndroidTime() = AndroidTime()
    private fun createDrawerManager() = DrawerManager(application)
    private fun createOkHttpRestService(updater: () -> Unit) = OkHttpRestService(logger, updater)
    private fun createLoginServerManager() = CommunityLoginServerManager(application)
    private fun createFeedbackManager() =
        FeedbackManager(application, facade, userManager, logger, appCenterLogUploader, localLogConsumer, markerScope)
    private fun createMarkerScope() = GlobalMarkerScope
    private fun createFacade() = buildFacade
    private fun createBiometrics() = Biometrics(application, sdkManager, userManager, logger, markerScope)
    private fun createSessionManager() = SessionManager(database.sessionQueries)
    private fun createUriMemoryManager() = UriMemoryManager(database.networkCheckQueries)
    private fun createAccessFaultManager() = AccessFaultManager(userManager, logger)
    private fun createUpgradeManager() = UpgradeManager(application)
    private fun createManagedUrlSource() = MutableManagedUrlSourceImpl()
    private fun createMatchLocationManager() = MatchLocationManagerImpl(managedUrlManager)
    private fun createDeepLinkManager() =
        DeepLinkManagerImpl(CurrentCommunityUrlManager.currentCommunityUrl, matchLocationManager)
    private fun createNotificationStatusUpdater() = NotificationStatusUpdater(userManager, markerScope)
    private fun createEnhancedDomainManager() = EnhancedDomainManagerImpl()
    private fun createRequestInterceptor() = BundledAssetRequestInterceptor(application)
    private fun createUrlTestManager() = UrlTestManagerImpl(application, enhancedDomainManager)
    private fun createLoginBarManager() = LoginBarManager(application.globalData)
    private fun createSlashSValidator() = SlashSValidatorImpl()
    private fun createSecretsManager() = SecretsManagerImpl(application)
    // Taken from AppServices rather than built here, so both hold the same updater.
    private fun createAuthConfigUpdater() = AppServices.authConfigUpdater
    private fun createFrontDoorManager() = CommunityFrontDoorManager(userManager, managedUrlManager)
    private fun createWebKitManager() = WebkitManager()
}
