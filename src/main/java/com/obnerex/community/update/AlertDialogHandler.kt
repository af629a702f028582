/*
 * Hides dialog display behind an interface, with both click listeners optional.
 */
package com.obnerex.community.update

import android.content.Context
import android.content.DialogInterface

/**
 * Shows an alert dialog built from DialogData; a button shows only when its text is set.
 */
interface AlertDialogHandler {
    /**
     * A button with text but a null listener still shows; tapping it only dismisses the dialog.
     */
    fun show(
        context: Context,
        data: DialogData,
        positiveClickListener: DialogInterface.OnClickListener? = null,
        negativeClickListener: DialogInterface.OnClickListener? = null
    )
}
