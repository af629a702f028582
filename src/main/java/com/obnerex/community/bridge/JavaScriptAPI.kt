/*
 * Builds JavaScript calls as strings for an evaluator to run; nothing runs here. pageRef is pasted
 * into the call as it is.
 */
package com.obnerex.community.bridge

/** Calls into the community page's native API. */
object JavaScriptAPI {
    /** [pageRef] is the page reference as JSON. */
    fun navigateTo(pageRef: String) = "mycommunities.nativejsapi.navigateTo($pageRef)"

    fun refreshNotifications() = "mycommunities.nativejsapi.refreshNotifications()"
}
