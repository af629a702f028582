/*
 * Declares bindAppServices with an empty default body, so implementers can skip it.
 */
package com.obnerex.community.service

import java.net.MalformedURLException
import java.net.URISyntaxException

interface AppServicesApi {
    @Throws(MalformedURLException::class, URISyntaxException::class)
    fun bindAppServices() {}
}
