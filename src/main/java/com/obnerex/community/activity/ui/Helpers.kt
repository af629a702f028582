/*
 * Starts the login flow by passing the application context to the shared user manager.
 */
package com.obnerex.community.activity.ui

import com.obnerex.community.app.GlobalServices

fun startLoginActivity() {
    GlobalServices.userManager.login(GlobalServices.application)
}
