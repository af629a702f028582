/*
 * A single accessor, so callers reach file choosing without knowing the client type.
 */
package com.obnerex.community.webview

/** A web chrome client that hands file choosing to [fileChooserManager]. */
interface FileChooserProvider {
    val fileChooserManager: FileChooserManager
}
