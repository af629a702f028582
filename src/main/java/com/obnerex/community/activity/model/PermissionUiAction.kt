/*
 * Lists the notification-permission steps the main view model posts.
 */
package com.obnerex.community.activity.model

enum class PermissionUiAction {
    RequestPermission, ShowGranted, ShowDenied, ShowRationale
}
