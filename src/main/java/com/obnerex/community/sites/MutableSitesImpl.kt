/*
 * Implements MutableSites by forwarding each call to SiteQueries. upsert and updateActiveUrl first
 * reject any URL that contains a question mark by throwing InvalidUrlException, so no write
 * happens for such URLs.
 */
package com.obnerex.community.sites

import com.obnerex.community.sites.data.SiteQueries

class MutableSitesImpl(private val siteQueries: SiteQueries) : MutableSites {
    override fun setActive(id: String) {
        siteQueries.setActive(id)
    }

    override fun upsert(id: String, url: String, hasSlashS: Boolean, setActive: Boolean) {
        checkValidUrl(url)
        siteQueries.upsert(
            url = url,
            hasSlashS = hasSlashS,
            setActive = if (setActive) 1L else 0L,
            id = id
        )
    }

    override fun updateActiveUrl(url: String) {
        checkValidUrl(url)
        siteQueries.updateActiveUrl(url)
    }

    override fun setActiveIfNoneActive(id: String) {
        siteQueries.setActiveIfNoneActive(id)
    }

    private fun checkValidUrl(url: String) {
        // The regex matches a literal question mark, so a URL with a query string is rejected.
        if (url.contains(Regex("\\?"))) {
            throw InvalidUrlException("$url is not a valid community url")
        }
    }
}
