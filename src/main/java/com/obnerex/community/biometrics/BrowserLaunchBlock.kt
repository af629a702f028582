/*
 * Builds a click action that opens the current community URL in an outside app. The URL is read
 * when the action runs, and nothing happens if it is null.
 */
package com.obnerex.community.biometrics

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.obnerex.community.sdk.CurrentCommunityUrlManager

/**
 * Opens the community in the browser, outside the locked app.
 */
internal fun browserLaunchBlock(activity: Activity): () -> Unit = {
    CurrentCommunityUrlManager.currentCommunityUrl.value?.let {
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it.toString())))
    }
}
