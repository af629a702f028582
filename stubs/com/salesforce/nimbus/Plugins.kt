// Stand-in for the Nimbus runtime (com.salesforce.nimbus, not served): a plugin is a named set of
// methods that a bridge binds into a JavaScript engine; a SerializablePluginMethodBinding calls its
// method with the arguments decoded from the page's JSON and encodes the result back to JSON.
package com.salesforce.nimbus

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import java.lang.reflect.Proxy
import kotlin.reflect.KFunction
import kotlin.reflect.jvm.javaType
import kotlin.reflect.jvm.jvmErasure

/** The engine side of a bridge, handed to the plugins it binds. */
interface Runtime<JavascriptEngine, EncodedType>

interface BindablePlugin {
    /** The name the page reaches the plugin by. */
    val pluginName: String
    val boundMethods: List<PluginMethodBinding<Any>>

    /** Called when [runtime] lets the plugin go. */
    fun <JavascriptEngine, EncodedType> cleanup(runtime: Runtime<JavascriptEngine, EncodedType>) {}
}

abstract class PluginMethodBinding<T>(val function: KFunction<T>) {
    val name: String get() = function.name

    /**
     * Calls the method with [args], the page's JSON array of arguments (a function argument is
     * its callback id), and returns its result as JSON. Each call of a callback is handed to
     * [callback] with the callback id and the values it was called with.
     */
    abstract fun call(args: String, callback: (String, Array<out Any?>) -> Unit): String
}

class SerializablePluginMethodBinding(function: KFunction<Any>) : PluginMethodBinding<Any>(function) {
    override fun call(args: String, callback: (String, Array<out Any?>) -> Unit): String {
        val values = json.readTree(args)
        val arguments = function.parameters.filter { values.has(it.index) || !it.isOptional }.associateWith {
            val value = values.get(it.index)
            val type = it.type.jvmErasure.java
            if (Function::class.java.isAssignableFrom(type)) {
                Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, params ->
                    if (method.name != "invoke") method.invoke(value, *params.orEmpty())
                    else callback(value.asText(), params.orEmpty())
                }
            } else {
                json.convertValue<Any?>(value, json.constructType(it.type.javaType))
            }
        }
        return json.writeValueAsString(function.callBy(arguments).takeUnless { it == Unit })
    }
}

/** The JSON of the bridge: a failure (a Throwable) goes to the page without its stack. */
internal val json: ObjectMapper = jacksonObjectMapper().addMixIn(Throwable::class.java, ThrowableJson::class.java)

@JsonIgnoreProperties("stackTrace", "cause", "suppressed", "localizedMessage")
private abstract class ThrowableJson
