package com.obnerex.community.update

/**
 * DialogData holds the data required to construct an alertDialog
 */
data class DialogData(
    val dialogTitle: Int,
    val message: Int,
    val positiveButtonText: Int? = null,
    val negativeButtonText: Int? = null,
    val isCancellable: Boolean = true
)
