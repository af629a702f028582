/*
 * Models the actions a JavaScript caller can request and decodes them from JSON. ActionSerializer
 * picks the concrete subclass from which keys the object holds, while findByName maps a
 * caller-side name to a subclass. The two work independently, so a name match never decides how a
 * payload is decoded.
 */
package com.obnerex.community.bridge

import com.obnerex.community.navigation.UriSerializer
import com.obnerex.community.sfdcid.SfdcId
import com.obnerex.community.sfdcid.SfdcIdSerializer
import java.net.URI
import java.util.Locale
import kotlin.reflect.KClass
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.json.JsonContentPolymorphicSerializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.json.JSONException

@Serializable(with = Action.ActionSerializer::class)
sealed class Action {

    @Serializable
    @SerialName("DownloadFile")
    data class DownloadFile(
        @Serializable(with = SfdcIdSerializer::class)
        val recordId: SfdcId,
        val fieldId: String? = null,
    ) : Action()

    @JavaScriptName(name = "navigateToExternalURL")
    @Serializable
    @SerialName("NavigateToExternalUri")
    data class NavigateToExternalUri(
        @SerialName("url")
        @Serializable(with = UriSerializer::class)
        val uri: URI
    ) : Action()

    object ActionSerializer : JsonContentPolymorphicSerializer<Action>(Action::class) {
        override fun selectDeserializer(element: JsonElement): DeserializationStrategy<out Action> {
            // url is checked first, so an object with both url and recordId decodes as
            // NavigateToExternalUri. jsonObject throws when the element is not an object, and a
            // key set to JSON null still counts as present because JsonNull is a primitive.
            return if (element.jsonObject["url"]?.jsonPrimitive != null) {
                NavigateToExternalUri.serializer()
            } else if (element.jsonObject["recordId"]?.jsonPrimitive != null) {
                DownloadFile.serializer()
            } else {
                throw JSONException("Invalid json element")
            }
        }

    }

    companion object {
        // Matches the JavaScriptName annotation if present, otherwise the class name with a lowercase first letter.
        fun findByName(name: String): KClass<out Action>? {
            // Only the two data classes extend Action. Example: DownloadFile has no
            // JavaScriptName, so it matches "downloadFile", while NavigateToExternalUri matches
            // only "navigateToExternalURL".
            return Action::class.sealedSubclasses.firstOrNull {
                val jsName =
                    it.annotations.firstOrNull { ann -> ann is JavaScriptName } as? JavaScriptName
                if (jsName != null) {
                    jsName.name == name
                } else {
                    val simpleName = it.simpleName!!
                    val simpleCcName = if (simpleName.isNotEmpty()) {
                        // Locale.US keeps the lowercasing independent of the device locale.
                        simpleName[0].lowercase(Locale.US) + simpleName.substring(1)
                    } else simpleName
                    simpleCcName == name
                }
            }
        }
    }
}
