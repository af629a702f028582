/*
 * Lets a LifecycleLoginActivity own ViewModels. The default factory builds AndroidViewModel
 * subclasses with this activity's application.
 */
package com.obnerex.community.activity

import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

/**
 * A [LifecycleLoginActivity] that also provides a [ViewModelStoreOwner] and
 * [HasDefaultViewModelProviderFactory]
 */
abstract class ViewModelLoginActivity : LifecycleLoginActivity(),
    HasDefaultViewModelProviderFactory, ViewModelStoreOwner {

    /**
     * Created once for each activity instance and returned by every getViewModelStore call, so
     * repeated lookups share the same ViewModels.
     */
    private val store = ViewModelStore()

    override fun getViewModelStore() = store

    override fun getDefaultViewModelProviderFactory(): ViewModelProvider.Factory {
        return ViewModelProvider.AndroidViewModelFactory(application)
    }

}
