/*
 * Accumulates chunks of a streamed JSON array. On each call it returns the part matched by
 * PARTIAL_JSON_PATTERN, wrapped as an array, and keeps the rest buffered for the next chunk.
 * hasData reports whether anything is left over.
 */
package br.com.lorratia.mnt.sync.synchronizer

import java.util.regex.Pattern

class PartialJson(maxPartSize: Int) {

    /**
     * Capacity is one part plus 1024 characters of headroom for a leftover tail.
     */
    private val partialJson = StringBuffer(maxPartSize + 1024)

    // Takes the complete objects buffered so far and removes them from the buffer
    private val validJsonArray: String
        get() {
            val matcher = PARTIAL_JSON_PATTERN.matcher(partialJson)
            return if (matcher.find()) {
                val match = matcher.group()
                val result = encapsulate(match)
                // Everything up to the end of the match is removed, including any text in front of
                // it.
                partialJson.replace(0, matcher.end(), "")
                result
            } else "[]"
        }

    fun getPartialArray(partialJson: String): String {
        this.partialJson.append(partialJson)
        return validJsonArray
    }

    fun hasData(): Boolean = partialJson.isNotEmpty()

    private fun encapsulate(objects: String): String {
        val builder = StringBuilder("[")

        builder.append(objects)

        // Adds the closing bracket unless the match already ends with one, so {"a":"b"} becomes
        // [{"a":"b"}] while {"a":"b"}] becomes [{"a":"b"}].
        if (!objects.endsWith("]")) {
            builder.append("]")
        }

        return builder.toString()
    }

    fun get(): StringBuffer {
        return partialJson
    }

    companion object {
        private val PARTIAL_JSON_PATTERN = Pattern.compile("\\{(\".*\":\".*\")*\\}\\]?")
    }
}
