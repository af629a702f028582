/*
 * Pairs a parsed id with its masked text, and behaves and prints as the masked characters only.
 */
package com.obnerex.community.sfdcid

data class RedactedSfdcId(val sfdcId: SfdcId, val redacted: CharSequence) : CharSequence by redacted {
    override fun hashCode(): Int = 31 * sfdcId.hashCode() + redacted.hashCode()

    override fun toString(): String = redacted.toString()
}
