/*
 * Parses the classpath resource /facade.json into AndroidFacade3 once, on the first read of
 * buildFacade.
 */
package com.salesforce.mysalesforce.facade.build

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.salesforce.mysalesforce.facade.dsl.AndroidFacade3

/** The facade of this build, read from facade.json shipped with the main code. */
val buildFacade: AndroidFacade3 by lazy {
    // A missing resource fails with NullPointerException at the !!; use closes the stream after
    // parsing.
    AndroidFacade3::class.java.getResourceAsStream("/facade.json")!!.use { jacksonObjectMapper().readValue(it) }
}
