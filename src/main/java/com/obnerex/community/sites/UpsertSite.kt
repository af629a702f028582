/*
 * Upserts a whole Site, passing its isActive value as the setActive flag.
 */
@file:JvmName("MutableSitesKt")

package com.obnerex.community.sites

fun MutableSites.upsert(site: Site) {
    upsert(
        id = site.id,
        url = site.url,
        hasSlashS = site.hasSlashS,
        setActive = site.isActive
    )
}
