package com.obnerex.community.playground

import java.net.URI

/**
 * 設定済の現在のコミュニティ情報
 */
@Deprecated("The current community should be set through AppServices.mutableSites and accessed through AppServices.sites.")
data class ValidCommunity(
    var communityUrl: URI,
    var loginUrl: URI,
    var name: String,
    var id: Long = 0
) : PlaygroundCommunity()
