/*
 * Defines how a bridge result becomes JSON for the page. For getFieldType, "Name__c" gives "Name",
 * and an id without "__" comes back whole.
 */
package com.obnerex.community.bridge

/** Turns the outcome of a bridge action into the JSON text handed to the page. */
interface JsonConverter {
    fun <T> convert(result: Result<T>): String
}

/** An action's outcome: its value, or what it threw. */
sealed class Result<out T> {
    data class Ok<T>(val value: T) : Result<T>()
    data class Error(val error: Throwable) : Result<Nothing>()
}

/** The field type of a file field's id: its API name up to the first "__". */
fun getFieldType(fieldId: String): String = fieldId.substringBefore("__")
