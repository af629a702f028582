/*
 * Sets the REST client to use; withClient returns a RestWithClient, so calls can chain.
 */
package com.obnerex.community.service

interface RestWithClient<T> {
    fun withClient(client: T): RestWithClient<T>
    fun updateRestClient()
}
