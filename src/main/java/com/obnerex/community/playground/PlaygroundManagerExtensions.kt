/*
 * Turns shouldSetCommunity into a cold Flow that checks it again and emits once on each
 * collection.
 */
@file:JvmName("PlaygroundManagerKt")

package com.obnerex.community.playground

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * 現在のコミュニティを設定する画面を出すかのFlowを返す。
 */
fun PlaygroundManager.shouldSelectSite(): Flow<Boolean> = flow {
    emit(shouldSetCommunity())
}
