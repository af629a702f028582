package com.obnerex.community.sites

/**
 * Description of a community
 *
 * @property id Salesforce Community's AccountId
 * @property url Salesforce Community's URL
 * @property hasSlashS True if the Salesforce Site has the /s prefix.
 * @property isActive True if this is the site to show to the user by default.
 */
data class Site(val id: String, val url: String, val hasSlashS: Boolean, val isActive: Boolean)
