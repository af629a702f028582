/*
 * The implementer supplies the name under which the page reaches it.
 */
package com.obnerex.community.interfaces

/** An object added to the web view with addJavascriptInterface under [jsName]. */
interface JsInterface {
    val jsName: String
}
