/*
 * An IllegalArgumentException subtype, so handlers of that type also catch it.
 */
package com.obnerex.community.sites

class InvalidUrlException(message: String) : IllegalArgumentException(message)
