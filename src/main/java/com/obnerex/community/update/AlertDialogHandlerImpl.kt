/*
 * Builds a platform AlertDialog straight from DialogData and shows it at once.
 */
package com.obnerex.community.update

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface

class AlertDialogHandlerImpl : AlertDialogHandler {
    override fun show(
        context: Context,
        data: DialogData,
        positiveClickListener: DialogInterface.OnClickListener?,
        negativeClickListener: DialogInterface.OnClickListener?
    ) {
        // show() needs a context that can host a window, such as an Activity.
        AlertDialog.Builder(context)
            .setTitle(data.dialogTitle)
            .setMessage(data.message)
            .setCancelable(data.isCancellable)
            .apply {
                // A listener passed without matching button text is dropped along with its button.
                data.positiveButtonText?.let { setPositiveButton(it, positiveClickListener) }
                data.negativeButtonText?.let { setNegativeButton(it, negativeClickListener) }
            }
            .show()
    }
}
