/*
 * Wraps one Snackbar on the parent view and tracks in a StateFlow whether it is on screen, so
 * coroutines can wait for it to appear or go away. The mode setters change its text and action
 * before awaitShow. Dismissal by swipe or by the close button is recorded as a global marker
 * through the delegated marker scope.
 */
package com.obnerex.community.errorcheck

import android.view.View
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar
import com.obnerex.community.R
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.MarkerScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first

/**
 * The bar that reports the result of a UX check: a problem message the user closes, or a
 * success message.
 */
class UxCheckSnackbar(
    parent: View,
    markerScope: MarkerScope<GlobalMarker> = GlobalServices.markerScope,
) : MarkerScope<GlobalMarker> by markerScope {
    private val snackbar = Snackbar.make(parent, "", Snackbar.LENGTH_INDEFINITE)
    private val isShown = MutableStateFlow(false)

    init {
        snackbar.addCallback(object : BaseTransientBottomBar.BaseCallback<Snackbar>() {
            override fun onShown(transientBottomBar: Snackbar) {
                isShown.value = true
            }

            override fun onDismissed(transientBottomBar: Snackbar, event: Int) {
                isShown.value = false
                // Only swipes are marked here; the close button marks its own event in its action,
                // and other dismissals are not marked.
                if (event == DISMISS_EVENT_SWIPE) {
                    GlobalServices.globalLaunch { mark(GlobalMarker.ErrorCheckDismissedBySwipe) }
                }
            }
        })
    }

    var duration: Int
        get() = snackbar.duration
        set(value) {
            snackbar.setDuration(value)
        }

    /**
     * A problem [message] that stays until the user closes it.
     */
    fun setModeMessage(message: String) {
        snackbar.setText(message)
        snackbar.setDuration(Snackbar.LENGTH_INDEFINITE)
        snackbar.setAction(R.string.ux_check_close) {
            GlobalServices.globalLaunch { mark(GlobalMarker.ErrorCheckDismissedByCloseButton) }
        }
    }

    fun setModeSuccess(message: String) {
        snackbar.setText(message)
        // Removing the action keeps the current duration, so a success message uses whatever
        // duration was last set.
        snackbar.setAction(null, null)
    }

    /**
     * Shows the bar and suspends until it is shown.
     */
    suspend fun awaitShow() {
        snackbar.show()
        // Resumes on the first true, so it returns at once if the bar is already showing.
        isShown.first { it }
    }

    /**
     * Suspends until the bar is not shown.
     */
    suspend fun awaitDismiss() {
        // Returns at once when the bar is not showing, including before it was ever shown.
        isShown.first { !it }
    }
}
