package com.obnerex.community.app

import android.app.Application
import android.app.job.JobParameters
import android.app.job.JobService
import android.content.Intent
import com.obnerex.community.activity.ACTION_REFRESH_NOTIFICATION_BELL

/** Gives the Chatter workers the application whose native managed plugins they serve. */
class SFNativeManagedPluginHelper(val application: Application)

/** The Chatter worker: while a user is logged in, asks the main screen to refresh its bell. */
class ChatterWorker : JobService() {
    override fun onStartJob(params: JobParameters?): Boolean {
        if (GlobalServices.userManager.user != null) {
            sendBroadcast(Intent(ACTION_REFRESH_NOTIFICATION_BELL).setPackage(packageName))
        }
        return false
    }

    override fun onStopJob(params: JobParameters?): Boolean = false
}

internal const val CHATTER_JOB_ID = 1001
