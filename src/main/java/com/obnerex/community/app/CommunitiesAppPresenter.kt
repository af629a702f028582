package com.obnerex.community.app

import android.app.Application
import androidx.lifecycle.ProcessLifecycleOwner
import com.obnerex.community.ailtn.logForever
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.scopes.BackgroundScope
import com.obnerex.community.sdk.CurrentCommunityUrlManager
import com.obnerex.community.security.CommunitySecurity
import com.obnerex.community.service.AppServices
import com.salesforce.mysalesforce.facade.build.buildFacade
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * The App Presenter
 */
class CommunitiesAppPresenter(private val application: Application) {
    fun onCreate() {
        GlobalServices.application = application

        // Bind the android components to the app services
        AppServices.bindAndroid(application, ProcessLifecycleOwner.get())

        // Bind the Facade and Communities Services
        AppServices.bindFacade(buildFacade)
        AppServices.bindAppServices()

        // Refresh the services, initialize the security, then refresh again before continuing
        runBlocking {
            // Blocks the calling thread until both refreshes and CommunitySecurity.init finish, so
            // everything after this block sees the refreshed GlobalServices. The lookout key is
            // read from security after the first refresh, and the second refresh runs once
            // CommunitySecurity is initialized.
            GlobalServices.refreshWithSecurity(GlobalServices.userManager)

            // The security, userManager and okHttpRestService are initialized now,
            // so the community security can be initialized
            CommunitySecurity.init(
                application,
                GlobalServices.userManager,
                GlobalServices.okHttpRestService,
                GlobalServices.security?.lookoutKey ?: ""
            )

            // Re-refresh the services with the security
            GlobalServices.refreshWithSecurity(GlobalServices.userManager)
        }

        // Initialize the UserManager
        GlobalServices.globalLaunch { GlobalServices.userManager.init() }

        // Initialize the DatabaseProvider
        GlobalServices.globalLaunch { GlobalServices.databaseProvider.init() }

        // Start the new ProcessCreated marker
        GlobalServices.globalLaunch { GlobalServices.markerScope.mark(GlobalMarker.ProcessCreated) }

        // Start the cold start markers
        GlobalServices.globalLaunch {
            // These markers start in a launched coroutine, so they may begin after onCreate has
            // returned.
            GlobalServices.logger.i("Starting NativeLoad, ColdStart, AppColdStart")

            GlobalServices.markerScope.start(GlobalMarker.ColdStart) { }

            GlobalServices.markerScope.start(GlobalMarker.AppColdStart)

            GlobalServices.markerScope.start(GlobalMarker.NativeLoad)
        }

        // Install the drawer manager
        GlobalServices.drawerManager.install()

        // Send crash reports, with the local logs attached
        GlobalServices.globalLaunch { GlobalServices.feedbackManager.registerForCrashes() }

        // Install the marketing cloud manager
        GlobalServices.marketingCloudManager.logForever()
        GlobalServices.marketingCloudManager.install()

        // setup biometric lifecycle observer
        ProcessLifecycleOwner.get().lifecycle.addObserver(GlobalServices.biometrics.biometricLifecycleObserver)
        // The same observer is registered for process lifecycle events and per-activity callbacks,
        // so it receives both.
        application.registerActivityLifecycleCallbacks(GlobalServices.biometrics.biometricLifecycleObserver)

        // On Upgrade check
        GlobalServices.upgradeManager.logForever()
        // onUpgrade suspends until upgradeSharedFlow emits once, and upgrade() runs in a separate
        // coroutine, so waiting here does not hold up the upgrade.
        GlobalServices.globalLaunch { onUpgrade() }
        GlobalServices.globalLaunch { GlobalServices.upgradeManager.upgrade() }

        // Write the connectivity changes to the log
        GlobalServices.networkConnectivity.logForever()

        // Schedule the Chatter notifications
        BackgroundScope.launch {
            // Runs on BackgroundScope, so onCreate does not wait for the Chatter workers to be
            // scheduled.
            GlobalServices.scheduleChatterWorkers(
                application,
                GlobalServices.userManager,
                GlobalServices.marketingCloudManager,
                GlobalServices.database,
                GlobalServices.notificationStatusUpdater,
                CurrentCommunityUrlManager,
                GlobalServices.okHttpRestService,
                SFNativeManagedPluginHelper(application)
            )
        }

        // Reference the URL manager early to initialize it
        CurrentCommunityUrlManager.currentCommunityUrl.value
    }

    /**
     * Migration Check -- users upgrading from before 9.1 are logged out
     */
    private suspend fun onUpgrade(): Unit = GlobalServices.upgradeManager.upgradeSharedFlow.first().let { (old, new) ->
        when (old) {
            // Only an old version of 0 is treated as an upgrade from before 9.1. Any other value
            // leaves the session alone.
            0 -> {
                GlobalServices.logger.w("This app is upgrading from before 9.1 to $new." +
                    " The user will be logged out.")
                // Logs out without showing the login page.
                GlobalServices.userManager.logout(showLoginPage = false)
            }
            else -> {
                // Not an upgrade from before 9.1
            }
        }
    }
}
