/*
 * Holds an AndroidFacade3 that is set through bindFacade and read through facade.
 */
package com.obnerex.community.service

import com.salesforce.mysalesforce.facade.dsl.AndroidFacade3

interface FacadeService {
    val facade: AndroidFacade3
    fun bindFacade(facade: AndroidFacade3)
}
