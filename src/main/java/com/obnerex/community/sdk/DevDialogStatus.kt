/*
 * The four modes of the dev dialog, one of which turns it off.
 */
package com.obnerex.community.sdk

enum class DevDialogStatus {
    Dev,
    PlaygroundDev,
    PlaygroundRelease,
    Disabled
}
