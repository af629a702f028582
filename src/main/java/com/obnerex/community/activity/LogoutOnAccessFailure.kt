/*
 * Logs the user out through the user manager only when isEnabled is true and the access check
 * result is a failure.
 */
package com.obnerex.community.activity

import com.obnerex.community.app.GlobalServices
import com.obnerex.community.faultcheck.AccessFaultManager

private suspend fun logoutOnAccessFailure(
    accessResult: AccessFaultManager.AccessResult,
    isEnabled: Boolean,
) {
    if (isEnabled && accessResult is AccessFaultManager.AccessResult.FAIL) {
        GlobalServices.userManager.logout(null, false)
    }
}
