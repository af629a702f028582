package com.obnerex.community.app

/**
 * A user's Contact id, or null when the user has none.
 */
typealias ContactId = String?

fun ContactId(id: String?): ContactId = id
