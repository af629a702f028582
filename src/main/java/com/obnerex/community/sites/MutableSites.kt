package com.obnerex.community.sites

interface MutableSites {
    fun setActive(id: String)
    /**
     * MutableSitesImpl throws InvalidUrlException for any url containing '?'.
     */
    fun upsert(id: String, url: String, hasSlashS: Boolean, setActive: Boolean)
    fun updateActiveUrl(url: String)

    /**
     * Marks the site with the given id as active if no site is active yet.
     */
    fun setActiveIfNoneActive(id: String)
}
