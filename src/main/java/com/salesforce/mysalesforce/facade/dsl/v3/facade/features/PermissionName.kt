/*
 * Names the supported permissions as enum constants bound to JSON strings.
 */
package com.salesforce.mysalesforce.facade.dsl.v3.facade.features

import com.fasterxml.jackson.annotation.JsonProperty

enum class PermissionName {
    /**
     * Jackson matches the annotated string, not the constant name, so "camera" binds to Camera.
     */
    @JsonProperty("camera")
    Camera,

    @JsonProperty("location")
    Location,

    @JsonProperty("backgroundLocation")
    BackgroundLocation,

    @JsonProperty("recordAudio")
    RecordAudio,

    @JsonProperty("modifyAudioSettings")
    ModifyAudioSettings,

    @JsonProperty("contacts")
    Contacts,

    @JsonProperty("calendar")
    Calendar
}
