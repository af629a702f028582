package com.obnerex.community.playground

/**
 * 現在のコミュニティ情報が設定されていないことを表すクラス
 */
@Deprecated("The current community should be set through AppServices.mutableSites and accessed through AppServices.sites.")
object Uninitialized : PlaygroundCommunity()
