package com.obnerex.community.permissions

import android.Manifest
import com.obnerex.community.activity.model.MainViewModel
import com.obnerex.community.app.GlobalServices

/**
 * Each callback hands its outcome to the view model for the UI; this class itself only logs.
 */
class PostNotificationsPermission(private val viewModel: MainViewModel) : BaseStandardPermission(
    name = Manifest.permission.POST_NOTIFICATIONS,
    code = PermissionCodes.PERMISSIONS_REQUEST_CODE_POST_NOTIFICATIONS
) {

    // Invoked after the user explicitly allows/denies the permission when the dialog appears (isDialog true),
    // or when the permission is already granted (isDialog false).
    override fun onPermissionGranted(isDialog: Boolean) {
        if (isDialog) {
            GlobalServices.logger.i("${Manifest.permission.POST_NOTIFICATIONS} granted. Push notifications should be visible.")
            viewModel.showPostNotificationsGrantedUi()
        } else {
            // Not much to do when the permission has already been granted except maybe log an analytic
            // to track how many people already have the permission granted.
            GlobalServices.logger.i("${Manifest.permission.POST_NOTIFICATIONS} is already granted.")
        }
    }

    // Invoked when the user has denied permission before and a rationale should be shown.
    override fun onShouldShowRequestPermissionRationale() {
        GlobalServices.logger.i("Rationale for ${Manifest.permission.POST_NOTIFICATIONS} should be shown.")
        viewModel.showPostNotificationsRationale()
    }

    // Invoked after the permission dialog returns without the permission being granted.
    override fun onPermissionDenied(isDialog: Boolean) {
        // isDialog is not read, so every denial, including an empty result, shows the same denied
        // UI.
        GlobalServices.logger.i(
            "${Manifest.permission.POST_NOTIFICATIONS} denied. Push notifications will not be visible. The user will need to " +
                "manually enable notifications in app info."
        )
        viewModel.showPostNotificationsDeniedUi()
    }
}
