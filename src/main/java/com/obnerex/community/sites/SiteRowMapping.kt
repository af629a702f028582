/*
 * Converts a database Sites row into a Site model, field by field.
 */
@file:JvmName("SitesImplKt")

package com.obnerex.community.sites

internal fun com.obnerex.community.data.Sites.asSite(): Site {
    return Site(
        id = id,
        url = url,
        hasSlashS = hasSlashS,
        isActive = isActive
    )
}
