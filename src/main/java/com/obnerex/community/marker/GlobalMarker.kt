/*
 * Lists the global markers as enum constants, each holding the MarkerType required by the
 * overridden markerType property. The constructor defaults that type to Performance, so only a
 * constant that passes a type differs from the rest. When CommunitiesMarkerManager builds an event
 * for one of these constants, the type picks the schema: Performance gets the performance schema,
 * and any other type gets the interaction schema with an empty page. Section comments group the
 * constants by area, and the grouping has no effect on behaviour.
 */
package com.obnerex.community.marker

/**
 * All 'global' metadata items which are sent outside the context of a class
 */
enum class GlobalMarker(
    override val markerType: MarkerType = MarkerType.Performance
) : Metadata {

    @Legacy ColdStart,
    @Legacy WebAppLoaded,
    /**
     * Ordinals follow declaration order, so inserting or moving a constant renumbers every
     * constant after it. compareTo and values() both go by that order.
     */
    NativeLoad,
    IsCommunitySelected,
    @Legacy AppSession,
    InternalServerErrorDisplayed,
    InternalServerErrorAlertDisplayed,

    // App /////////////////////////////////////////////////////////////////////////////////////////
    ProcessCreated,
    AppColdStart,
    AppWarmStart,
    /**
     * This is one of only three constants that override the default. As an Interaction marker it
     * is built with the interaction schema and an empty page.
     */
    AppDeepLink(markerType = MarkerType.Interaction),
    AppPushNotification(markerType = MarkerType.Interaction),
    AuthConfigRequest,
    MainForegrounded,
    MainBackgrounded,
    MainCreated,
    MainDestroyed,
    PlaygroundUrlEntered,
    PlaygroundAcceptedEula,
    PlaygroundShowingActivity,

    // Console activity ////////////////////////////////////////////////////////////////////////////
    CommunityLoad,
    CommunityJavaScriptCallbackInvoked,
    CommunitySplashShown,
    CommunitySplashHidden,
    CommunitySplashHiddenViaTimeout,
    CommunitySplashHiddenSurfaceApiDisabled,
    CommunityWebkitUpgradeShown,
    CommunityOverrideUrlLoading,
    ErrorCheckDismissedBySwipe,
    ErrorCheckDismissedByCloseButton,
    NativeDownloadsPromptedLogin,
    NativeDownloadsStartedLogin,
    NativeDownloadsFoundFileMetadata,
    NativeDownloadsEnqueuedFileInAndroidDownloadManager,
    NativeDownloadsRemoteCallFailed,
    NativeDownloadsRemoteCallSuccess,
    NativeDownloadsRemoteCallWarning,
    FeedbackOpenedExternalApp,
    FeedbackRegisteredAppCenter,
    FeedBackUploadedAppCenterLogs,
    CustomTabsTabShown,
    CustomTabsTabHidden,
    CustomTabsOpenedInExternalApp,

    // Native login activity ///////////////////////////////////////////////////////////////////////
    NativeLoginLoadingUrl,
    NativeLoginAuthenticated,
    NativeLoginError,

    // Push ////////////////////////////////////////////////////////////////////////////////////////
    PushReceived,
    PushPayloadParsed,
    PushThumbnailUrlNormalized,
    PushThumbnailImageLoaded,
    PushNotificationFetched,
    PushOsNotificationShown,
    MarketingCloudInitialized,
    MarketingCloudInitializedWithDegradedFunctionality,
    MarketingCloudInitializationFailed,
    MarketingCloudFirebaseTokenReceived,
    MarketingCloudContactIdAvailable,

    // Bridge //////////////////////////////////////////////////////////////////////////////////////
    BridgeUnsupportedAction,

    // Image cache /////////////////////////////////////////////////////////////////////////////////
    ImageRetrievedFromCache,
    ImageNotInCache,
    ImageAddedToCache,
    ImageCacheRemovingExpired,
    /**
     * Failure markers in this group use the Performance default, so they are sent with the
     * performance schema just like the success markers.
     */
    ImageCacheFailedToWriteBitmap,
    ImageCacheFailedToEditEntry,
    ImageCacheFailedToGetSnapshot,
    ImageCacheFailedToEvictAll,
    ImageCacheFailedToDeleteCache,
    ImageCacheFailedToWriteTimestamp,
    ImageCacheFailedToReadTimestamp,
    ImageCacheFailedToGetSize,

    // Native navigation ///////////////////////////////////////////////////////////////////////////
    NativeNavigationLoading,
    NativeNavigationJsonParsed,
    NativeNavigationCreatedTab,
    NativeNavigationSelectedTab,
    NativeNavigationBeginPreloadTab,
    NativeNavigationCacheUpdatedInBackground,
    NativeNavigationCacheCleared,
    NativeNavigationExperience,
    NativeNavigationOverflowWentBack,
    NativeNavigationOverflowExitedApp,
    NativeNavigationNotBuildingUi,
    NativeNavigationBuiltUi,
    NativeNavigationReloadUi,
    /**
     * This is the third Interaction override and the only one outside the App group.
     */
    NativeTabNavigation(markerType = MarkerType.Interaction),
    NativeNavigationLaunchLogin,

    // Session refresh /////////////////////////////////////////////////////////////////////////////
    SessionRefreshMayStart,
    SessionRefreshStarted,
    SessionRefreshCompleted,
    SessionRefreshNotNeeded,

    /**
     * These four have no heading of their own and sit under Session refresh. The grouping is
     * cosmetic, and they keep the Performance default.
     */
    UrlLoaderAlreadyLoading,
    UrlLoaderReset,
    UrlLoaderLoading,
    UrlLoaderComplete,

    // Biometrics //////////////////////////////////////////////////////////////////////////////////
    Biometric,
    BiometricsUsedLegacyFallback,
    BiometricsActiveActivityIsNull,

    // Misc ////////////////////////////////////////////////////////////////////////////////////////
    EnhancedDomainUrlRedirect
}
