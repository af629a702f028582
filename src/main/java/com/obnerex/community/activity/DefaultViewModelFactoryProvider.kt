/*
 * Wraps a ComponentActivity as a no-argument function returning its default ViewModel factory,
 * which is read again on each call.
 */
package com.obnerex.community.activity

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

internal data class DefaultViewModelFactoryProvider(private val viewModelsActivity: ComponentActivity) :
    () -> ViewModelProvider.Factory {
    override operator fun invoke() = viewModelsActivity.defaultViewModelProviderFactory
}
