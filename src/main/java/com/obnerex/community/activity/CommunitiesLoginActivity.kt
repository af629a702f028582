/*
 * Wraps the SDK's login screen for the app. On create it shows or hides the login server bar from
 * the view model, starts watching login errors, and asks the error manager to load the bar's URL.
 * Any reported error is recorded as a marker and reset, and it sends the user to the main
 * activity. When the screen finishes with a signed-in user, it records the login, broadcasts the
 * user switch and opens the main activity.
 */
package com.obnerex.community.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import androidx.lifecycle.lifecycleScope
import com.obnerex.community.R
import com.obnerex.community.activity.login.LoginErrorManager
import com.obnerex.community.activity.model.LoginViewModel
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.setErrorReason
import com.obnerex.community.sdk.CurrentCommunityUrlManager
import kotlinx.coroutines.launch

/**
 * The app's login screen over the SDK's: the login bar (the login server) shows as set, the start
 * page of the community loaded here sends the user to the main activity, and a login tells the app
 * that the user switched.
 */
class CommunitiesLoginActivity : ViewModelLoginActivity() {

    private val viewModel: LoginViewModel by viewModels()

    private val loginErrorManager = LoginErrorManager(CurrentCommunityUrlManager.currentCommunityUrl)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The bar must exist in the SDK's layout; the !! throws right away if it does not.
        val loginBar = findViewById<EditText>(R.id.sf__login_server)!!
        viewModel.shouldShowLoginBar.observe(this) { loginBar.visibility = if (it) View.VISIBLE else View.GONE }

        // The collection runs in the activity's lifecycle scope, so it stops when the activity is
        // destroyed.
        lifecycleScope.launch {
            loginErrorManager.onError().collect { error ->
                GlobalServices.globalLaunch {
                    GlobalServices.markerScope.markError(GlobalMarker.NativeLoginError) { setErrorReason(error.name) }
                }
                loginErrorManager.onReset()
                with(GlobalServices) { startMainActivity() }
                // Not this class's finish, which handles a login that stored an account.
                super.finish()
            }
        }

        val url = loginBar.text.toString()
        GlobalServices.globalLaunch { GlobalServices.markerScope.mark(GlobalMarker.NativeLoginLoadingUrl) }
        loginErrorManager.onLoadUrl(url)
    }

    /**
     * The SDK's screen finishes once it has stored the account.
     */
    override fun finish() {
        // A current user means the SDK stored an account; without one, the screen just closes.
        if (GlobalServices.sdkManager.userAccountManager.currentUser != null) {
            GlobalServices.globalLaunch { GlobalServices.markerScope.mark(GlobalMarker.NativeLoginAuthenticated) }
            // setPackage keeps the broadcast inside this app.
            sendBroadcast(Intent("com.salesforce.USERSWITCHED").setPackage(packageName))
            with(GlobalServices) { startMainActivity() }
        }
        super.finish()
    }
}
