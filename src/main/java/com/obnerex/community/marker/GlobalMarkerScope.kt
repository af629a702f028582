package com.obnerex.community.marker

import com.obnerex.community.app.GlobalServices

/**
 * The app-wide scope of [GlobalMarker]s.
 */
object GlobalMarkerScope : MarkerScope<GlobalMarker> by CommunitiesMarkerScope(
  CommunitiesMarkerManager(GlobalServices.application, lazy { GlobalServices.userManager })
)
