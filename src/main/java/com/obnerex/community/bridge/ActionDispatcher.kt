/*
 * Turns a named action request with a JSON payload into a DispatchResult, rejecting unknown names
 * before any decoding.
 */
package com.obnerex.community.bridge

import com.obnerex.community.app.mapper
import kotlinx.serialization.serializer
import kotlin.reflect.typeOf

object ActionDispatcher {

    fun dispatch(name: String, data: String): DispatchResult {
        if (Action.findByName(name) == null) return DispatchResult.InvalidAction
        return try {
            // The name only gates entry; the subclass comes from the payload keys via
            // ActionSerializer, and any failure, including its JSONException, becomes InvalidJson.
            val serializer = mapper.serializersModule.serializer(typeOf<Action>())
            val action = mapper.decodeFromString(serializer, data)
            DispatchResult.Ok(action as Action)
        } catch (err: Throwable) {
            DispatchResult.InvalidJson(err)
        }
    }

    sealed class DispatchResult {
        data class Ok(val action: Action) : DispatchResult()
        data class InvalidJson(val error: Throwable) : DispatchResult()
        object InvalidAction : DispatchResult()
    }
}
