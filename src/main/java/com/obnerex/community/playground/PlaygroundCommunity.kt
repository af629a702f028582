package com.obnerex.community.playground

/**
 * ブランドの状態を表します。
 *
 * 現在のコミュニティを扱う場合は AppServices.mutableSites に通知し、AppServices.sites から取得します。
 */
@Deprecated("The current community should be set through AppServices.mutableSites and accessed through AppServices.sites.")
sealed class PlaygroundCommunity
