/*
 * Decides, for each URL the community WebView is about to load, whether the app handles it or lets
 * the WebView load it. The class takes its coroutine scope from the activity and its marker scope
 * from the one passed in, so each decision is recorded as a marker in a launched coroutine while
 * the boolean answer is returned at once. A frontdoor location starts background work that,
 * depending on the auth state, refreshes the session and recreates the activity, starts login, or
 * does nothing. Most other managed locations go to the activity's show method, and the error
 * action shows a toast.
 */
package com.obnerex.community.webview

import com.obnerex.community.R
import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.app.toast
import com.obnerex.community.data.i
import com.obnerex.community.faultcheck.AccessFaultManager
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.MarkerScope
import com.obnerex.community.model.AuthState
import com.obnerex.community.scopes.AppScope
import com.obnerex.community.service.CommunityUserManager
import com.obnerex.community.uri.Location2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class OverrideUrlLoadingManager(
    private val activity: CommunitiesWebviewActivity,
    private val userManager: CommunityUserManager,
    private val markerScope: MarkerScope<GlobalMarker>
) : CoroutineScope by activity, MarkerScope<GlobalMarker> by markerScope {

    /**
     * @return True if the URL was handled here and the WebView should not load it; false to let the WebView load it.
     */
    fun shouldOverrideUrlLoading(url: String): Boolean {
        // The action is computed once from the URL and the activity's auth config; both the marker
        // below and the branch that picks the return value use it.
        val action = getOverrideUrlLoadingAction(url, activity.authConfig)
        // Recording the marker in a launched coroutine keeps it from delaying the synchronous
        // answer the WebView waits for.
        launch {
            mark(GlobalMarker.CommunityOverrideUrlLoading) { overrideUrlLoadingBuilder(action, url) }
        }

        return when (action) {
            is OverrideUrlLoadingAction.ShowLocation -> when (action.location) {
                Location2.FrontDoor -> {
                    GlobalServices.logger.i(
                        "The community has redirected to a frontdoor URL. Either the user's session has " +
                            "expired or this URL requires an authenticated user. See the CommunityOverrideUrlLoading " +
                            "marker for the URL."
                    )

                    // This work runs in AppScope rather than the activity's own scope, so it is
                    // not tied to that scope, and the method still returns true right away.
                    AppScope.launch {
                        // Only the logged-in case falls through to the access check and refresh
                        // below; the other two states return early.
                        when (userManager.authState) {
                            AuthState.IsLoggedIn -> {
                                GlobalServices.logger.i(
                                    "The user is logged in, so " +
                                        "this frontdoor URL must be for a session refresh. Starting a session refresh."
                                )
                                mark(GlobalMarker.SessionRefreshMayStart) { sessionRefreshBuilder }
                            }
                            AuthState.NotLoggedIn -> {
                                // Login is not started for an activity that is already finishing.
                                if (!activity.isFinishing) {
                                    GlobalServices.logger.w(
                                        "No user was logged in. " +
                                            "This URL likely requires a logged-in user. Starting login activity."
                                    )
                                    userManager.login(activity)

                                    // The activity finishes only when the view model reports
                                    // false; a null value leaves it open.
                                    if (activity.viewModel.shouldShowContent.value == false) {
                                        activity.finishAfterTransition()
                                    }
                                }

                                return@launch
                            }
                            AuthState.LoggingOut -> {
                                GlobalServices.logger.w(
                                    "The user is logging out. The frontdoor URL request will be ignored."
                                )
                                return@launch
                            }
                        }

                        // Because any throwable becomes ERROR, which is neither NOACCESS nor FAIL,
                        // a failed check still goes on to the refresh.
                        val checkResult: AccessFaultManager.AccessResult = try {
                            GlobalServices.accessFaultManager.performApiAccessCheck()
                        } catch (e: Throwable) {
                            // Any failure of the check counts as an error result.
                            AccessFaultManager.AccessResult.ERROR
                        }

                        // These two results log the user out instead of refreshing the session.
                        if (checkResult is AccessFaultManager.AccessResult.NOACCESS ||
                            checkResult is AccessFaultManager.AccessResult.FAIL
                        ) {
                            userManager.logout(activity)
                            return@launch
                        }

                        // Refresh first, then update the contact key and clear the remembered URI,
                        // and recreate the activity last so it restarts after that state has
                        // changed.
                        GlobalServices.refreshWithSecurity(userManager)
                        GlobalServices.logger.i("The session refresh should now be finished. If it's not, this is a bug!")
                        GlobalServices.logger.i("Restarting the main activity.", activity.intent)

                        GlobalServices.marketingCloudManager.updateContactKey()
                        GlobalServices.uriMemoryManager.forget()
                        activity.recreate()
                    }

                    true
                }
                is Location2.Managed.ExternalBrowser -> {
                    activity.show(action.location)
                    true
                }
                is Location2.Managed.InAppBrowser -> {
                    activity.show(action.location)
                    true
                }
                is Location2.Managed.WithinApp -> {
                    // The WebView handles this URL itself.
                    false
                }
                is Location2.Managed.Logout -> {
                    // Logout runs in the activity's scope, and true is returned so the WebView
                    // never loads the logout URL itself.
                    launch {
                        GlobalServices.logger.i("The community has redirected to the logout URL. Logging out the user.")
                        userManager.logout(activity)
                    }

                    true
                }
                is Location2.Managed.SharedCookie -> {
                    activity.show(action.location)
                    true
                }
                is Location2.Managed.External -> {
                    activity.show(action.location)
                    true
                }
            }
            // The error action shows a toast, and true is returned so the WebView does not try to
            // load the URL.
            OverrideUrlLoadingAction.ShowErrorToast -> {
                toast(R.string.url_open_error)
                true
            }
        }
    }
}
