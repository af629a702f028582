/*
 * Lets the UI observe and change whether the login bar is shown, both through
 * GlobalServices.loginBarManager.
 */
package com.obnerex.community.activity.model

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.asLiveData
import androidx.lifecycle.viewModelScope
import com.obnerex.community.app.GlobalServices
import kotlinx.coroutines.launch

class LoginViewModel : ViewModel() {
    val shouldShowLoginBar: LiveData<Boolean> = GlobalServices.loginBarManager.isEnabled
        .asLiveData()

    internal fun setShouldShowLoginBar(shouldShow: Boolean) {
        // Runs in viewModelScope, so clearing the ViewModel cancels an unfinished update.
        viewModelScope.launch {
            GlobalServices.loginBarManager.setEnabled(shouldShow)
        }
    }
}
