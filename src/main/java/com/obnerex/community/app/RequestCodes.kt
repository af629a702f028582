package com.obnerex.community.app

/**
 * Request codes of the app's pending intents.
 */
object RequestCodes {
    /** A fresh code on each read, so pending intents (one per notification) do not replace each other. */
    val tempRequestCode: Int
        get() = (System.currentTimeMillis() and 0xFFFFFFF).toInt()
}
