/*
 * Sealed set of navigation targets: managed variants carry a resolved absolute URL, a raw string
 * for External, or a logout URI, and FrontDoor carries nothing.
 */
package com.obnerex.community.uri

import java.net.URI

sealed class Location2 {
    sealed class Managed : Location2() {
        data class WithinApp(val managedUrl: AbsoluteUrlResult.AbsoluteUrl) : Managed()

        data class InAppBrowser(val managedUrl: AbsoluteUrlResult.AbsoluteUrl) : Managed()

        data class ExternalBrowser(val managedUrl: AbsoluteUrlResult.AbsoluteUrl) : Managed()

        data class External(val data: String) : Managed()

        data class SharedCookie(val managedUrl: AbsoluteUrlResult.AbsoluteUrl) : Managed()

        data class Logout(val logoutUrl: URI) : Managed()
    }

    object FrontDoor : Location2()
}
