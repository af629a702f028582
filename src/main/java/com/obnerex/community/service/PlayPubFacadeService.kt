/*
 * Singleton that sends facade binding and lookup to one private FacadeServiceImpl, so all callers
 * share that single instance.
 */
package com.obnerex.community.service

import com.salesforce.mysalesforce.facade.dsl.AndroidFacade3

object PlayPubFacadeService : FacadeService {

    private val delegate = FacadeServiceImpl()

    override fun bindFacade(facade: AndroidFacade3) = delegate.bindFacade(facade)

    override val facade: AndroidFacade3 get() = delegate.facade
}
