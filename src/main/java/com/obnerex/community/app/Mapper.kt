/*
 * Decoding skips unknown keys instead of failing, and encoding writes out properties that equal
 * their defaults.
 */
package com.obnerex.community.app

import kotlinx.serialization.json.Json

/**
 * The app's JSON mapper: REST and page payloads carry fields the app does not model, and the
 * App Center payloads need their fixed default fields (type, fatal, sdkName) written out.
 */
val mapper = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
}
