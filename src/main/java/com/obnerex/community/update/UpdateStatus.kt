/*
 * Every state the update manager publishes, from skipped checks through dialogs, results and
 * failures.
 */
package com.obnerex.community.update

enum class UpdateStatus {
    SKIPPED,
    NOT_AVAILABLE,
    ON_LATEST_VERSION,
    STARTED,
    DOWNLOADED,
    RESUMED,
    CANCELLED,
    DEFERRED,
    DISMISSIBLE_DIALOG_SHOWN,
    NON_DISMISSIBLE_DIALOG_SHOWN,
    FAILED,
    UNKNOWN
}
