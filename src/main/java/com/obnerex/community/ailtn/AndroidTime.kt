package com.obnerex.community.ailtn

/**
 * The device's clock.
 */
class AndroidTime {
    /** Milliseconds since 1970-01-01 UTC. */
    fun timeIntervalSince1970(): Long = System.currentTimeMillis()
}
