/*
 * Extension helpers for InstrumentationEventBuilder: timestamps from GlobalServices.nowInMs, and
 * attribute sets built as JSONObjects. The setAttributes helpers each pass one whole JSONObject.
 * putAttribute instead keeps adding to an object it stores for each builder and passes that object
 * again after every change, so attributes set one at a time add up.
 */
package com.obnerex.community.marker

import com.obnerex.community.ailtn.AiltnEventAttributes
import com.obnerex.community.app.GlobalServices
import com.salesforce.androidsdk.analytics.model.InstrumentationEvent
import com.salesforce.androidsdk.analytics.model.InstrumentationEventBuilder
import java.net.URI
import java.util.WeakHashMap
import org.json.JSONObject

/**
 * The event name is the enum constant's name, unchanged.
 */
fun <M : Enum<M>> M.getEventName(): String = name

/** The page of interaction events, which carry none. */
val emptyPage: JSONObject
  get() = JSONObject()

/**
 * Each helper returns what the builder call returns, so calls can be chained.
 */
fun InstrumentationEventBuilder.startNow() = startTime(GlobalServices.nowInMs)

fun InstrumentationEventBuilder.endNow() = endTime(GlobalServices.nowInMs)

/**
 * A single timestamp for both ends gives a duration of 0.
 */
fun InstrumentationEventBuilder.startAndEndNow() = GlobalServices.nowInMs.let { startTime(it).endTime(it) }

/** Milliseconds from start to end. */
val InstrumentationEvent.duration: Long
  get() = endTime - startTime

/** Sets the event's attributes to [pairs]; null values are left out. */
fun InstrumentationEventBuilder.setAttributes(vararg pairs: Pair<String, Any?>) =
  attributes(JSONObject().apply { pairs.forEach { (key, value) -> put(key, value) } })

/** The attributes set one by one through [putAttribute], per builder. */
private val builderAttributes = WeakHashMap<InstrumentationEventBuilder, JSONObject>()

/** Adds [name] to the attributes put on this builder so far and sets them all as its attributes. */
internal fun InstrumentationEventBuilder.putAttribute(name: String, value: Any?) {
  // The lock guards the WeakHashMap, which is not thread-safe. Weak keys drop an entry once its
  // builder is unreachable. For example, putAttribute("a", 1) then putAttribute("b", 2) sets
  // {"a":1,"b":2}.
  synchronized(builderAttributes) { attributes(builderAttributes.getOrPut(this) { JSONObject() }.put(name, value)) }
}

/** The attribute [name] put on this builder, if any. */
internal fun InstrumentationEventBuilder.getAttribute(name: String): Any? =
  synchronized(builderAttributes) { builderAttributes[this]?.opt(name) }

/**
 * Goes through setAttributes, so errorReason becomes the builder's only attribute.
 */
fun InstrumentationEventBuilder.setErrorReason(errorReason: String) = setAttributes("errorReason" to errorReason)

/**
 * toString gives the class name and the message, for example "java.io.IOException: timeout".
 */
fun InstrumentationEventBuilder.setErrorReason(throwable: Throwable) = setErrorReason(throwable.toString())

/**
 * Fields that are null, such as an absent errorCode, are removed by JSONObject.put and do not
 * appear.
 */
fun InstrumentationEventBuilder.setEventAttributes(attributes: AiltnEventAttributes) = with(attributes) {
  setAttributes(
    "isUserLoggedIn" to isUserLoggedIn,
    "networkSpeed" to networkSpeed,
    "networkConnectionType" to networkConnectionType,
    "isError" to isError,
    "errorReason" to errorReason,
    "errorCode" to errorCode
  )
}

/** Where the selected community's URL came from. */
enum class IsCommunitySelectedUrlSource {
  LoadedFromStore
}

/**
 * The URIs and the enum are stored as strings; a null orgId is left out.
 */
fun InstrumentationEventBuilder.setPlaygroundUsageSnapshot(
  communityUrl: URI,
  loginUrl: URI,
  urlSource: IsCommunitySelectedUrlSource,
  orgId: String?,
  isLoggedIn: Boolean
) = setAttributes(
  "communityUrl" to communityUrl.toString(),
  "loginUrl" to loginUrl.toString(),
  "urlSource" to urlSource.name,
  "orgId" to orgId,
  "isLoggedIn" to isLoggedIn
)
