/*
 * Holds distinct integer constants used as request codes, so a result delivered with one of them
 * can be matched to the request that sent it.
 */
package com.obnerex.community.permissions

class PermissionCodes {
    companion object {
        const val REQUEST_FINGERPRINT_PERMISSION = 60
        const val INPUT_FILE_REQUEST_CODE = 1523
        const val PERMISSIONS_REQUEST_CODE_LOCATION = 40000
        const val PERMISSIONS_REQUEST_CODE_CAMERA = 615432
        const val PERMISSIONS_REQUEST_CODE_POST_NOTIFICATIONS = 50000
        const val REQUEST_WEBVIEW_AUDIO_RECORD = 30000
        const val REQUEST_WEBVIEW_VIDEO_RECORD = 30010
    }
}
