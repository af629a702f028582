/*
 * Holds the main screen's state as LiveData and runs a preload check. A state flow of check modes
 * drives a pipeline that refreshes the session and then either runs the enhanced-domain and
 * auth-config updates or reports success straight away. The pipeline's result is exposed as a
 * Boolean LiveData. Derived LiveData turn the experience values into show/hide flags.
 */
package com.obnerex.community.activity.model

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.asLiveData
import androidx.lifecycle.map
import androidx.lifecycle.viewModelScope
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.enhanceddomain.updateActiveSiteFlow
import com.obnerex.community.livedata.Event
import com.obnerex.community.playground.shouldSelectSite
import com.obnerex.community.sdk.updateFlow
import com.obnerex.community.webview.WebkitManager
import com.salesforce.androidsdk.util.AuthConfigUtil
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flattenConcat
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch

class MainViewModel : ViewModel() {

    init {
        // Kotlin runs init blocks and property initialisers in declaration order, so this reset
        // happens before any property below is built.
        GlobalServices.webKitManager.reset()
    }

    val shouldSelectSite = GlobalServices.playgroundManager.shouldSelectSite().asLiveData()
    val invalidWebkitVersion = MutableLiveData<WebkitManager.Version.Invalid>()
    val experience = MutableLiveData<Experience>(Experience.Splash)
    val contentExperience = MutableLiveData<ContentExperience>()
    val authConfig: MutableLiveData<AuthConfigUtil.MyDomainAuthConfig> = MutableLiveData()
    val isEnhancedDomainDetected = MutableLiveData<Boolean>()
    val postNotificationsUiAction = MutableLiveData<PermissionUiAction>()

    /**
     * Starts at RunAll. A StateFlow ignores an emit equal to its current value, so a repeated
     * RunSessionRefresh does not start another round.
     */
    private val runPreloadCheck = MutableStateFlow(RunPreloadCheck.RunAll)
    /**
     * Each mode's inner flow is collected to completion before the next one starts. An exception
     * from the refresh or either update becomes one false result, and then this flow completes.
     */
    val isPreloadCheckSuccessful = runPreloadCheck
        .buffer(onBufferOverflow = BufferOverflow.DROP_LATEST)
        .onEach { GlobalServices.logger.i("Running preload check: $it") }
        .map { check ->
            // The session is always refreshed before the checks are chosen
            GlobalServices.refreshWithSecurity(GlobalServices.userManager)
            // For RunAll, transformLatest restarts the auth-config check on each enhanced-domain
            // emission and cancels the previous check.
            when (check) {
                RunPreloadCheck.RunAll -> checkEnhancedDomain().transformLatest {
                    emitAll(checkAuthConfig())
                }
                else -> {
                    GlobalServices.logger.i(
                        "Checks were not forced to run and the session was not updated. " +
                                "The remaining checks will be skipped."
                    )
                    flowOf(true)
                }
            }
        }
        .flattenConcat()
        .catch { emit(false) /* Failing preload check */ }
        .onEach { GlobalServices.logger.i("Preload check result: $it") }
        .asLiveData()
        .also { runPreloadCheck.tryEmit(RunPreloadCheck.RunAll) }

    /**
     * Because experience starts at Splash, both of these flags read false until it changes.
     */
    val shouldShowInvalidWebKit = experience.map { it == Experience.InvalidWebkit }
    val shouldShowContent = experience.map { it == Experience.SplashDismissed }
    val isNativeNavExperience = contentExperience.map { it == ContentExperience.NativeNavigation }

    val isTabAuthenticated = MutableLiveData(false)

    val shouldShowFabButton = GlobalServices.lazyDevActionManager.value.isDevSupportEnabled
    private val _onFabClicked = MutableLiveData(Event(false))
    val fabButtonClick: LiveData<Event<Boolean>> = _onFabClicked

    /**
     * A new Event wraps every click, even when the flag repeats.
     */
    fun onFabClicked(shouldShowMenu: Boolean) {
        _onFabClicked.value = Event(shouldShowMenu)
    }

    /**
     * Launched in viewModelScope because emit suspends. The session is still refreshed, but
     * neither update runs again.
     */
    fun updatePreloadCheck() {
        viewModelScope.launch {
            GlobalServices.logger.i("The session refresh preload check is about to run. No other checks will run.")
            runPreloadCheck.emit(RunPreloadCheck.RunSessionRefresh)
        }
    }

    /**
     * postValue can be called from any thread. If several posts arrive before the main thread
     * runs, only the last action is kept.
     */
    fun requestPostNotifications() {
        postNotificationsUiAction.postValue(PermissionUiAction.RequestPermission)
    }

    fun showPostNotificationsGrantedUi() {
        postNotificationsUiAction.postValue(PermissionUiAction.ShowGranted)
    }

    fun showPostNotificationsDeniedUi() {
        postNotificationsUiAction.postValue(PermissionUiAction.ShowDenied)
    }

    fun showPostNotificationsRationale() {
        postNotificationsUiAction.postValue(PermissionUiAction.ShowRationale)
    }

    /**
     * Every auth config update is posted to authConfig and then counted as a passed check.
     */
    private fun checkAuthConfig(): Flow<Boolean> = GlobalServices.authConfigUpdater
        .updateFlow()
        .onEach(authConfig::postValue)
        .map { true }
        .logCheck("Auth config")

    /**
     * Every active-site update is posted to isEnhancedDomainDetected before being reduced to true.
     */
    private fun checkEnhancedDomain(): Flow<Boolean> = GlobalServices.enhancedDomainManager
        .updateActiveSiteFlow()
        .onEach(isEnhancedDomainDetected::postValue)
        .map { true }
        .logCheck("Enhanced domain")
}
