/*
 * Shows a cancelable dialog asking the user to log in, and records marker events for the two
 * button choices. The first marker is launched on the given coroutine scope before the dialog is
 * built, so recording never holds up the dialog. Cancel records a warning with a reason, while
 * proceed records the start marker and then runs the caller's block.
 */
package com.obnerex.community.downloads

import android.app.Activity
import android.app.AlertDialog
import androidx.annotation.StringRes
import com.obnerex.community.R
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.MarkerScope
import com.obnerex.community.marker.setErrorReason
import com.obnerex.community.scopes.BackgroundScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Shows a cancelable login prompt and runs onClickBlock only when the user picks the proceed button.
 */
fun Activity.promptForLogin(
    @StringRes messageResId: Int,
    markerScope: MarkerScope<GlobalMarker> = GlobalServices.markerScope,
    markerCoroutineScope: CoroutineScope = BackgroundScope,
    onClickBlock: () -> Unit
) {
    // The mark is launched, not awaited, so the dialog appears without waiting for it.
    markerCoroutineScope.launch {
        markerScope.mark(GlobalMarker.NativeDownloadsPromptedLogin)
    }

    AlertDialog.Builder(this)
        .setMessage(messageResId)
        .setCancelable(true)
        .setNegativeButton(android.R.string.cancel) { dialog, _ ->
            markerCoroutineScope.launch {
                // Pressing cancel logs the start marker as a warning tagged with a reason; a back
                // press or outside tap closes the dialog without any marker, since no cancel
                // listener is set.
                markerScope.markWarn(GlobalMarker.NativeDownloadsStartedLogin) {
                    setErrorReason("UserPressedNoOnDialog")
                }
            }
            dialog.dismiss()
        }
        .setPositiveButton(R.string.download_log_in_proceed) { dialog, _ ->
            dialog.dismiss()
            markerCoroutineScope.launch {
                markerScope.mark(GlobalMarker.NativeDownloadsStartedLogin)
            }
            // This runs right after the mark is launched, not after it completes.
            onClickBlock()
        }
        .show()
}
