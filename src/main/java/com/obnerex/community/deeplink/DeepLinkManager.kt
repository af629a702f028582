/*
 * Declares how deep links are built from a record id, free text or a page reference, and how one
 * is read back from an intent.
 */
package com.obnerex.community.deeplink

import android.content.Intent
import com.obnerex.community.sfdcid.SfdcId

interface DeepLinkManager {
  fun create(recordId: SfdcId): DeepLink.Location?
  fun create(text: String?, source: Source): DeepLink.Location?
  fun createPageRef(pageRef: String, source: Source): DeepLink.PageRef
  fun parse(intent: Intent?): DeepLink?
}
