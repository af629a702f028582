/*
 * Masks record ids found in text, by default only user ids whose key prefix starts with 005,
 * keeping a set number of characters at one end and filling the rest with a symbol. The builder
 * checks the lengths before constructing. redactAll rewrites every id matched in free text, while
 * redact first parses and normalizes a single id and returns null unless it is a valid user id.
 */
package com.obnerex.community.sfdcid

import java.util.regex.Pattern
import kotlin.math.max
import kotlin.math.min

class GdprRedactor(
    private val redactedSymbol: Char,
    private val nonRedactedLength: Int,
    private val maxTotalLength: Int,
    private val anchorNonRedacted: Anchor,
    private val redactUserIdsOnly: Boolean,
    private val onMapRedacted: ((String) -> String)?,
) : Redactor {

    enum class Anchor {
        BEGIN,
        END,
    }

    override fun redactAll(string: String): String {
        val matcher = USER_ID.matcher(string)
        val buffer = StringBuffer()
        while (matcher.find()) {

            val userType: String = matcher.group(1).orEmpty()
            // When only user ids are redacted, ids with any other prefix are copied back
            // unchanged.
            if (redactUserIdsOnly && !isUserId(userType)) {
                matcher.appendReplacement(buffer, matcher.group())
                continue
            }
            val redacted = StringBuilder()
            val id = matcher.group(0) ?: ""
            if (anchorNonRedacted == Anchor.BEGIN) redacted.append(id.subSequence(0, nonRedactedLength))
            // The symbol count is the capped length minus the kept part, never negative: an
            // 18-character id with maxTotalLength 12 and nonRedactedLength 4 gets 8 symbols, so
            // its output is 12 characters long.
            for (i in 0 until max((min(id.length, maxTotalLength) - nonRedactedLength), 0)) redacted.append(redactedSymbol)
            // With END anchoring, the last nonRedactedLength characters follow the symbols; with
            // BEGIN, they came first.
            if (anchorNonRedacted == Anchor.END) redacted.append(id.subSequence(id.length - nonRedactedLength, id.length))
            // The optional mapper may wrap or reshape the masked text before it is spliced back
            // in.
            val replacement = onMapRedacted?.invoke(redacted.toString()) ?: redacted.toString()
            matcher.appendReplacement(buffer, replacement)
        }
        matcher.appendTail(buffer)
        return buffer.toString()
    }

    /**
     * Invalid text makes SfdcId.from throw IllegalArgumentException, which maps to null, as does
     * any non-user id; a 15-character id is widened to 18 before masking.
     */
    override fun redact(id: CharSequence): CharSequence? = try {
        val sfdcId = SfdcId.from(id)
        if (isUserId(sfdcId.toString())) RedactedSfdcId(sfdcId, redactAll(sfdcId.toString())) else null
    } catch (e: IllegalArgumentException) {
        null
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()

        const val DEFAULT_MAX_TOTAL_LENGTH = 18

        /**
         * $1 - first five characters, starting with the key prefix
         * $2 - characters following the '0'
         */
        private val USER_ID = Pattern.compile("([0-9A-Za-z]{5})0([0-9A-Za-z]{12}|[0-9A-Za-z]{9})")
        private const val DEFAULT_REDACTED_SYMBOL = '*'

        /**
         * Only the first three characters are compared, so either a full id or a five-character
         * prefix can be passed.
         */
        private fun isUserId(prefix: String): Boolean = prefix.length >= 3 && prefix.subSequence(0, 3) == "005"
    }

    class Builder(
        private var redactedSymbol: Char = DEFAULT_REDACTED_SYMBOL,
        private var maxTotalLength: Int = DEFAULT_MAX_TOTAL_LENGTH,
        private var redactUserIdsOnly: Boolean = true,
    ) {
        /**
         * This has no default, so build() fails unless anchorNonRedacted was called first.
         */
        private lateinit var anchorNonRedacted: Anchor
        private var nonRedactedLength = 0
        private var onMapRedacted: ((String) -> String)? = null

        fun anchorNonRedacted(anchorNonRedacted: Anchor) = apply { this.anchorNonRedacted = anchorNonRedacted }

        fun redactUserIdsOnly(redactUserIdsOnly: Boolean) = apply { this.redactUserIdsOnly = redactUserIdsOnly }

        fun redactedSymbol(redactedSymbol: Char) = apply { this.redactedSymbol = redactedSymbol }

        fun maxTotalLength(maxTotalLength: Int) = apply { this.maxTotalLength = maxTotalLength }

        fun nonRedactedLength(nonRedactedLength: Int) = apply { this.nonRedactedLength = nonRedactedLength }

        fun onMapRedacted(onMapRedacted: ((String) -> String)?) = apply { this.onMapRedacted = onMapRedacted }

        fun build(): GdprRedactor {
            // Together these checks enforce 0 <= nonRedactedLength <= maxTotalLength <= 18.
            require(maxTotalLength <= DEFAULT_MAX_TOTAL_LENGTH) { "The maximum total length is $DEFAULT_MAX_TOTAL_LENGTH" }
            require(maxTotalLength >= 0) { "The minimum total length is 0" }
            require(nonRedactedLength <= maxTotalLength) { "The non-redacted length ($nonRedactedLength) cannot exceed the maximum total length ($maxTotalLength)" }
            require(nonRedactedLength >= 0) { "The minimum non-redacted length is 0." }
            return GdprRedactor(
                redactedSymbol,
                nonRedactedLength,
                maxTotalLength,
                anchorNonRedacted,
                redactUserIdsOnly,
                onMapRedacted
            )
        }

    }
}
