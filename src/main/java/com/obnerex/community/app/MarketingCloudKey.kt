/*
 * Selects one of two Marketing Cloud configurations: production or sandbox.
 */
package com.obnerex.community.app

/**
 * The Marketing Cloud configuration a site uses, found in the facade under its facadeKey.
 */
enum class MarketingCloudKey {
    Production,
    Sandbox
}
