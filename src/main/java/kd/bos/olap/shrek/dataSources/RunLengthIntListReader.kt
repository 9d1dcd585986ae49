/*
 * Decodes a stream of ints grouped into runs or lists of separate values, reading bytes through a
 * 128-byte buffer. Each read() returns the next element of the current group from count and value,
 * or calls readCore to parse a new header once the group is used up.
 */
package kd.bos.olap.shrek.dataSources

import java.io.Closeable
import java.io.InputStream

/**
 * Reads a run-length encoded list of ints. A header byte with the high bit set starts a run
 * of one repeated 7-bit-encoded value; otherwise the header gives the number of distinct
 * 7-bit-encoded values that follow.
 */
class RunLengthIntListReader(private var stream: InputStream) : Closeable {

    /**
     * Elements still owed by the current group after the one already returned.
     */
    private var count: Long = 0
    private var value = -1
    private var isDisperse = false
    private val byteArray = ByteArray(128)
    /**
     * Both start at the buffer size so the first loadByteArray call fills the buffer.
     */
    private var loadCount: Int = byteArray.size
    private var byteArrayIndex: Int = byteArray.size

    fun reset(newStream: InputStream) {
        stream = newStream
        count = 0
        value = -1
        isDisperse = false
        loadCount = byteArray.size
        byteArrayIndex = byteArray.size
    }

    /**
     * Returns the index of the next unread buffered byte, refilling from the stream once all
     * loaded bytes are used, or -1 at end of stream.
     */
    private fun loadByteArray(): Int {
        if (byteArrayIndex >= loadCount) {
            loadCount = stream.read(byteArray)
            if (loadCount == -1) return -1
            byteArrayIndex = 0
        }
        return byteArrayIndex++
    }

    /**
     * Little-endian 7-bit groups, where a set high bit means more bytes follow; bytes 0xAC 0x02
     * give 44 + (2 shl 7) = 300, and at most five bytes are accepted.
     */
    private fun read7BitInt(): Int {
        var result = 0
        var shift = 0
        var v: Int
        do {
            require(shift < 35)
            v = byteArray[loadByteArray()].toIntNoNegative()
            result = result or (v and 0x7F shl shift)
            shift += 7
        } while (v and 0x80 != 0)
        return result
    }

    fun read(): Int {
        // -1 means no group has started yet, as after construction or reset.
        if (value == -1) {
            return readCore()
        }
        val r: Int
        if (isDisperse) {
            if (count > 0) {
                count --
                r = read7BitInt()
            } else {
                r = readCore()
            }
        } else {
            if (count > 0) {
                count --
                r = value
            } else {
                r = readCore()
            }
        }
        return r
    }

    private fun readCore(): Int {
        val bai = loadByteArray()
        if (bai == -1) return -1
        val first = byteArray[bai].toIntNoNegative()
        if (first and 0x80 == 0x80) {
            isDisperse = false
            // The low six bits hold the run length, and bit 0x40 means continuation bytes extend
            // it from bit 6 upward.
            count = (first and 0x3F).toLong()
            if (first and 0x40 == 0x40) {
                var bt = byteArray[loadByteArray()].toIntNoNegative()
                var shift = 6
                while (bt and 0x80 == 0x80) {
                    count = count or ((bt and 0x7F).toLong() shl shift)
                    shift += 7
                    bt = byteArray[loadByteArray()].toIntNoNegative()
                }
                count = count or ((bt and 0x7F).toLong() shl shift)
            }
            // One element is returned now, so header 0x83 leaves count 2 for the next two read
            // calls.
            count--
            value = read7BitInt()
            return value
        }
        isDisperse = true
        // Header 0x02 means two encoded values follow; the first is returned here, leaving one.
        count = (first - 1).toLong()
        value = read7BitInt()
        return value
    }

    override fun close() {
        stream.close()
    }

}

fun Byte.toIntNoNegative(): Int {
    // Masks to 0..255 so the high-bit tests work on a signed Byte.
    return this.toInt() and 0x000000FF
}
