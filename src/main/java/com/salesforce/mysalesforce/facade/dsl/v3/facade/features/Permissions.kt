/*
 * Lets "key" to "text" build a PermissionRationaleKeyValue rather than a Pair.
 */
package com.salesforce.mysalesforce.facade.dsl.v3.facade.features

public infix fun String.to(that: String) = PermissionRationaleKeyValue(this, that)
