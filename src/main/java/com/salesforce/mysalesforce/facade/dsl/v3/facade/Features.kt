/*
 * Groups a configuration document's feature sections into one Jackson-bound data class, and each
 * section has its own type from the features and branding packages. Servers, deep-link patterns,
 * marketing cloud, allow-list subdomains, URL management, permissions and security SDK are
 * nullable. Auth, ailtn, push, branding and crashes are declared non-null.
 */
package com.salesforce.mysalesforce.facade.dsl.v3.facade

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import com.salesforce.mysalesforce.facade.dsl.v3.facade.features.Ailtn
import com.salesforce.mysalesforce.facade.dsl.v3.facade.features.AllowListSubdomains
import com.salesforce.mysalesforce.facade.dsl.v3.facade.features.Auth
import com.salesforce.mysalesforce.facade.dsl.v3.facade.features.Crashes
import com.salesforce.mysalesforce.facade.dsl.v3.facade.features.DeepLinkPatterns
import com.salesforce.mysalesforce.facade.dsl.v3.facade.features.MarketingCloudItems
import com.salesforce.mysalesforce.facade.dsl.v3.facade.features.Permission
import com.salesforce.mysalesforce.facade.dsl.v3.facade.features.PermissionName
import com.salesforce.mysalesforce.facade.dsl.v3.facade.features.Push
import com.salesforce.mysalesforce.facade.dsl.v3.facade.features.SecuritySDK
import com.salesforce.mysalesforce.facade.dsl.v3.facade.features.Servers
import com.salesforce.mysalesforce.facade.dsl.v3.facade.features.UrlManagement
import com.salesforce.mysalesforce.facade.dsl.v3.facade.features.branding.Branding

/**
 * Unknown JSON keys are skipped on read, so extra sections do not break parsing. Null sections are
 * left out on write. The permissions map is bound to the JSON key userPermission and keyed by
 * PermissionName.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
data class Features(
    val servers: Servers?,
    val auth: Auth,
    val ailtn: Ailtn,
    val push: Push,
    val branding: Branding,
    val crashes: Crashes,
    val deepLinkPatterns: DeepLinkPatterns?,
    val marketingCloud: MarketingCloudItems?,
    val allowListSubdomains: AllowListSubdomains?,
    val urlManagement: UrlManagement?,
    @JsonProperty("userPermission")
    val permissions: Map<PermissionName, Permission>?,
    val securitySDK: SecuritySDK?
)
