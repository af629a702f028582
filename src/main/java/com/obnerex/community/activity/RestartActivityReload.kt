/*
 * Reloads the activity by finishing its task and starting it again with its current intent.
 */
package com.obnerex.community.activity

internal class RestartActivityReload(private val activity: CommunitiesWebviewActivity) : () -> Unit {
    override fun invoke() {
        activity.finishAndRemoveTask()
        activity.startActivity(activity.intent)
    }
}
