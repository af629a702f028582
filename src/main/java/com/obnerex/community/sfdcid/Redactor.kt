/*
 * redactAll works on whole text, while redact works on a single id and may return null.
 */
package com.obnerex.community.sfdcid

/** Hides user ids in text, as GdprRedactor does, before the text is logged. */
interface Redactor {
    fun redactAll(string: String): String

    fun redact(id: CharSequence): CharSequence?
}
