/*
 * Retries by finishing the activity's task, then relaunching the activity with the same intent it
 * holds.
 */
package com.obnerex.community.activity

internal class RestartActivityRetry(private val activity: CommunitiesWebviewActivity) : () -> Unit {
    override fun invoke() {
        activity.finishAndRemoveTask()
        activity.startActivity(activity.intent)
    }
}
