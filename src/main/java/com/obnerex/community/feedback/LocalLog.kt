/*
 * A named log text, and a cut that shortens a list of them to a size limit.
 */
package com.obnerex.community.feedback

/**
 * The text of one log, under the name of the component that wrote it.
 */
data class LocalLog(val name: String, val data: String)

/**
 * Keeps at most [maxBytesFromEnd] characters in all: when the logs are longer, each keeps the end
 * of its data, in proportion to its share of the total. Null keeps everything.
 */
fun List<LocalLog>.proportionalTruncateFromEnd(maxBytesFromEnd: Int?): List<LocalLog> {
    val total = sumOf { it.data.length.toLong() }
    if (maxBytesFromEnd == null || total <= maxBytesFromEnd) return this
    /**
     * For example, logs of 600 and 400 characters with a limit of 500 keep their last 300 and 200.
     * The division rounds down, so the total can fall just below the limit.
     */
    return map { it.copy(data = it.data.takeLast((it.data.length * maxBytesFromEnd.toLong() / total).toInt())) }
}
