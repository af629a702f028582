/*
 * Represents an RGB color whose channels stay in 0..255 and which Jackson reads from and writes as
 * "#RRGGBB" text. Scaling and addition clamp each channel through the private bound helpers, so
 * their results always pass the range checks.
 */
package com.salesforce.mysalesforce.facade.dsl.v3

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.databind.annotation.JsonSerialize
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer
import java.io.Serializable

@JsonSerialize(using = ToStringSerializer::class)
data class Color(val r: Int, val g: Int, val b: Int) : Serializable {

    /**
     * Out-of-range channels throw IllegalArgumentException, for example Color(256, 0, 0).
     */
    init {
        require(r in 0..255)
        require(g in 0..255)
        require(b in 0..255)
    }

    /**
     * Skips the first character and parses the rest as one hex number, so "#1A2B3C" gives r=26,
     * g=43, b=60.
     */
    @JsonCreator
    constructor(hexValue: String) : this(
        hexValue.substring(1).toInt(16).shr(16) and 255,
        hexValue.substring(1).toInt(16).shr(8) and 255,
        hexValue.substring(1).toInt(16) and 255)

    /**
     * Fractions truncate before clamping: Color(200, 100, 50) * 1.5 gives (255, 150, 75).
     */
    operator fun times(value: Float): Color = Color(bound(value*r), bound(value*g), bound(value*b))
    operator fun plus(other: Color): Color = Color(bound(r + other.r), bound(g + other.g), bound(b + other.b))

    @Suppress("MagicNumber")
    override fun toString(): String {
        // Each channel splits into high and low nibbles, and each nibble prints as one uppercase
        // hex digit, so the result is always seven characters.
        val hexChars = ByteArray(6)
        hexChars[0] = (r.shr(4) and 15).toByte()
        hexChars[1] = (r and 15).toByte()
        hexChars[2] = (g.shr(4) and 15).toByte()
        hexChars[3] = (g and 15).toByte()
        hexChars[4] = (b.shr(4) and 15).toByte()
        hexChars[5] = (b and 15).toByte()
        val builder = StringBuilder("#")
        for (h in hexChars) {
            builder.append(String.format("%X", h))
        }
        return builder.toString()
    }
}

// Clamps a channel value into the valid 0..255 range.
private fun bound(value: Float): Int = value.toInt().coerceIn(0, 255)

private fun bound(value: Int): Int = value.coerceIn(0, 255)
