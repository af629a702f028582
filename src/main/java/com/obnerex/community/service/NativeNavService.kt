/*
 * PlayPubNativeNavService is the one shown implementation and carries no members.
 */
package com.obnerex.community.service

/**
 * The native navigation part of the app services; it offers nothing of its own yet.
 */
interface NativeNavService

object PlayPubNativeNavService : NativeNavService
