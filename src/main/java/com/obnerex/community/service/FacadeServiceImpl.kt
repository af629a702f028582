/*
 * Keeps the bound facade in a lateinit property, so reading facade before bindFacade throws
 * UninitializedPropertyAccessException.
 */
package com.obnerex.community.service

import com.salesforce.mysalesforce.facade.dsl.AndroidFacade3

class FacadeServiceImpl : FacadeService {
    override lateinit var facade: AndroidFacade3

    override fun bindFacade(facade: AndroidFacade3) {
        this.facade = facade
    }
}
