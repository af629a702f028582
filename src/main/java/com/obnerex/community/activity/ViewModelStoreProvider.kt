/*
 * Wraps a ComponentActivity as a no-argument function returning its ViewModelStore, which is read
 * again on each call.
 */
package com.obnerex.community.activity

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

internal data class ViewModelStoreProvider(private val viewModelsActivity: ComponentActivity) : () -> ViewModelStore {
    override operator fun invoke() = viewModelsActivity.viewModelStore
}
