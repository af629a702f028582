package com.obnerex.community.app

import android.app.Activity
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

interface MarketingCloudManager {

    suspend fun enable(key: MarketingCloudKey)
    suspend fun delayed(key: MarketingCloudKey)

    val status: SharedFlow<Status>
    /**
     * As a StateFlow, this always holds a current value that new collectors receive at once.
     */
    val profileId: StateFlow<String>

    fun isGeofencingEnabled(key: MarketingCloudKey): Boolean
    fun registerForGeofencePushIfNeeded(activity: Activity)
    fun updateContactKey()
    fun handlePermissionsResult(requestCode: Int, grantResults: IntArray)
}
