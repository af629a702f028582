package com.obnerex.community.update

import android.app.Activity
import kotlinx.coroutines.flow.Flow

/**
 * VersionUpdateManager handles all app update flows
 */
interface VersionUpdateManager {
    val status: Flow<UpdateStatus>

    /**
     * Checks for the latest update, triggers update flow if the app is not on the latest version
     */
    fun checkForUpdate(activity: Activity)

    /**
     * Handles the update flow result
     */
    fun onActivityResult(activity: Activity, resultCode: Int)

    /**
     * Requests for the update if applicable
     */
    fun requestUpdate(activity: Activity)

    /**
     * Checks if an update was already running and resumes the update flow
     */
    suspend fun checkIfAnUpdateNeedToResume(): Boolean

    companion object {
        /**
         * The request code passed to startUpdateFlowForResult. Results carrying this code belong
         * to the immediate update flow.
         */
        const val APP_UPDATE_REQUEST_CODE_IMMEDIATE = 67892
    }
}
