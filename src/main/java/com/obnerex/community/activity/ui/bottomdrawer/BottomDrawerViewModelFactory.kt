/*
 * Builds BottomDrawerViewModel through the saved-state factory, handing it the hide callback and
 * the SavedStateHandle that the base class creates for each request.
 */
package com.obnerex.community.activity.ui.bottomdrawer

import android.os.Bundle
import androidx.lifecycle.AbstractSavedStateViewModelFactory
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.savedstate.SavedStateRegistryOwner

/**
 * Builds [BottomDrawerViewModel] with the saved state of [owner] and the hide-button callback.
 */
class BottomDrawerViewModelFactory(
    owner: SavedStateRegistryOwner,
    defaultArgs: Bundle?,
    private val onHideButtonClicked: () -> Unit
) : AbstractSavedStateViewModelFactory(owner, defaultArgs) {

    /**
     * The cast is unchecked: whatever class is asked for, a BottomDrawerViewModel is returned.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(key: String, modelClass: Class<T>, handle: SavedStateHandle): T =
        BottomDrawerViewModel(onHideButtonClicked, handle) as T
}
