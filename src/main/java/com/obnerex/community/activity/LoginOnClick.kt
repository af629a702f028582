/*
 * Function object that, when invoked, starts login for the wrapped activity through the global
 * user manager.
 */
package com.obnerex.community.activity

import com.obnerex.community.app.GlobalServices

internal data class LoginOnClick(private val activity: CommunitiesWebviewActivity) : () -> Unit {
    override operator fun invoke() {
        GlobalServices.userManager.login(activity)
    }
}
