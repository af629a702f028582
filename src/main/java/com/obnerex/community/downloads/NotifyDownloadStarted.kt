/*
 * Shows a short snackbar on the given view saying a download has begun.
 */
package com.obnerex.community.downloads

import android.view.View
import com.google.android.material.snackbar.Snackbar
import com.obnerex.community.R

fun notifyDownloadStarted(view: View) {
    Snackbar.make(view, R.string.download_started, Snackbar.LENGTH_SHORT).show()
}
