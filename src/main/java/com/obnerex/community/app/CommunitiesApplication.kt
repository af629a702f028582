/*
 * Hands application start-up to CommunitiesAppPresenter, after Application's own onCreate.
 */
package com.obnerex.community.app

import android.app.Application

/** The app's process starts here: the presenter binds and starts the global services. */
class CommunitiesApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        CommunitiesAppPresenter(this).onCreate()
    }
}
