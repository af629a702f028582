package com.obnerex.community.webview

import java.nio.charset.Charset

/** A file bundled under assets/ with the type it is served as. */
data class Asset(val path: String, val mimeType: String?, val encoding: Charset)
