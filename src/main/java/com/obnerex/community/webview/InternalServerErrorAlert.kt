/*
 * Shows a full-window alert for a server error, with reload and logout buttons. showAlertOnError
 * launches display on the activity's scope. display switches to the main thread, records a marker,
 * sizes the dialog's root to the window's visible frame and wires the buttons. Reload refreshes
 * with security, then reloads the community, and logout sends a logout request. Each button
 * dismisses the dialog right after launching its work.
 */
package com.obnerex.community.webview

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.appcompat.app.AlertDialog

import com.obnerex.community.R
import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.MarkerScope

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class InternalServerErrorAlert(private val activity: CommunitiesWebviewActivity) :
    MarkerScope<GlobalMarker>
by GlobalServices.markerScope {
    fun showAlertOnError() {
        activity.launch {
            display()
        }
    }

    suspend fun display(showReload: Boolean = false) = withContext(Dispatchers.Main) {
        mark(GlobalMarker.InternalServerErrorAlertDisplayed)
        val rect = Rect()
        val decor: View = activity.window.decorView
        // The width and height of this visible frame become the alert's size below.
        decor.getWindowVisibleDisplayFrame(rect)
        val dialog = AlertDialog.Builder(activity, R.style.Community_Safe_AlertDialogFullScreen)
        dialog.setView(R.layout.internal_server_error_alert)
        // The dialog's views exist only once show() has built its content, so every lookup comes
        // after this call.
        val dialogShow = dialog.show()
        // Stretch the alert to the visible part of the window.
        val alertBox = dialogShow.findViewById<ViewGroup>(R.id.ise_alert_root)
        if (alertBox != null) {
            val lp = alertBox.layoutParams
            lp.height = rect.height()
            lp.width = rect.width()
            alertBox.layoutParams = lp
        }
        val reloadButton = dialogShow.findViewById<Button>(R.id.ise_alert_reload_button)
        if (reloadButton != null) {
            reloadButton.setOnClickListener {
                activity.launch {
                    mark(GlobalMarker.SessionRefreshMayStart) { }
                    GlobalServices
                        .refreshWithSecurity(
                            GlobalServices.userManager,
                        )
                    activity.reloadCommunity()
                }
                // Dismissal is immediate, and the launched refresh and reload keep running on the
                // activity's scope.
                dialogShow.dismiss()
            }
            // The reload button is always wired but shown only when showReload is true, and
            // showAlertOnError leaves it false.
            reloadButton.visibility = if (showReload) View.VISIBLE else View.GONE
        }
        val logoutButton = dialogShow.findViewById<Button>(R.id.ise_alert_logout_button)
        if (logoutButton != null) {
            logoutButton.setOnClickListener {
                activity.launch {
                    logoutRequest(this@InternalServerErrorAlert)
                }
                dialogShow.dismiss()
            }
        }
    }
}
