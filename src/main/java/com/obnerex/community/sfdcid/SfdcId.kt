/*
 * Represents a 15- or 18-character record id, which from() normalizes to the 18-character form
 * whose last three characters encode the letter case of the first fifteen. Instances behave as
 * their id string and compare by it. The constructor itself does no checking.
 */
package com.obnerex.community.sfdcid

import java.util.regex.Pattern
import kotlinx.serialization.Serializable

@Suppress("unused", "MemberVisibilityCanBePrivate")
@Serializable(with = SfdcIdSerializer::class)
class SfdcId(val id: String) : CharSequence {

    override val length: Int = id.length
    override fun get(index: Int): Char = id[index]
    override fun subSequence(startIndex: Int, endIndex: Int): CharSequence = id.subSequence(startIndex, endIndex)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as SfdcId
        if (id != other.id) return false
        return true
    }

    override fun hashCode(): Int = id.hashCode()

    override fun toString(): String = id

    companion object {

        /**
         * Converts [text] to an instance of [SfdcId] (15 or 18 input size to 18 output size)
         *
         * Will trim input to ensure it is in the proper format
         *
         * @throws IllegalArgumentException If the [text] cannot be converted
         */
        @JvmStatic
        fun from(text: CharSequence): SfdcId {
            val input = text.toString().trim()
            // The sixth character must be '0' and all characters alphanumeric; surrounding
            // whitespace was already trimmed.
            require((input.length == 15 || input.length == 18) && VALID_ID.matcher(input).matches()) { "Invalid id: $input" }
            val baseId = if (input.length == 18) input.subSequence(0, 15) else input
            val buffer = StringBuilder(18).also { it.append(baseId) }
            (0 until 3).forEach { i ->
                val bits = (0 until 5).fold(0) { flags, bitPos ->
                    val c = baseId[i * 5 + bitPos]
                    // Each uppercase letter in a five-character chunk sets the bit of its
                    // position, with the first character lowest: in "005Ab" only 'A' at position 3
                    // counts, giving 8, which maps to 'I'.
                    if (c in 'A'..'Z') flags + (1 shl bitPos) else flags
                }
                // 0..25 map to 'A'..'Z', 26..31 map to '0'..'5'
                val ascii = if (bits > 25) bits - 26 + '0'.toInt() else bits + 'A'.toInt()
                buffer.append(ascii.toChar())
            }
            val output = buffer.toString()
            // An 18-character input is accepted only if its suffix matches the computed one, case
            // included.
            require(input.length == 15 || input == output) { "Invalid id: $input" }
            return SfdcId(output)
        }

        @JvmStatic
        fun fromNullable(text: CharSequence?) = text?.let { from(it) }

        @JvmStatic
        fun empty() = EMPTY

        private val VALID_ID = Pattern.compile("^[0-9A-Za-z]{5}0([0-9A-Za-z]{12}|[0-9A-Za-z]{9})$")
        private val EMPTY = from("0".repeat(15))
    }
}
