/*
 * Gives code an application context, which the app supplies once at startup through bindAndroid.
 */
package com.obnerex.community.service

import android.app.Application
import android.content.Context
import androidx.lifecycle.LifecycleOwner

/**
 * context is only usable after bindAndroid has supplied the application.
 */
interface AndroidService {
    val context: Context
    fun bindAndroid(application: Application, lifecycleOwner: LifecycleOwner)
}

object PlayPubAndroidService : AndroidService {
    /**
     * A lateinit property, so reading context before bindAndroid throws
     * UninitializedPropertyAccessException.
     */
    override lateinit var context: Context

    override fun bindAndroid(application: Application, lifecycleOwner: LifecycleOwner) {
        context = application
    }
}
