/*
 * Checks two decoders. ArrayJsonReader reads rows of JSON arrays with a type for each column.
 * RunLengthIntListReader turns run blocks and disperse blocks into ints. readRows calls next and
 * then read until next is false. decode reads until -1 and then checks that -1 comes again.
 * TrickleStream feeds one byte per read, which checks that decoding copes with short reads.
 */
package kd.bos.olap.shrek.dataSources

import java.io.ByteArrayInputStream
import java.io.StringReader
import java.math.BigDecimal
import kd.bos.olap.metadata.DimensionOlapDataTypes
import kd.bos.olap.metadata.IOlapDataTypes
import kd.bos.olap.metadata.OlapDataTypes
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class DecodingTest {

    /**
     * There are two columns: a decimal, then a dimension string.
     */
    private val decimalAndDim = arrayOf<IOlapDataTypes>(OlapDataTypes.decimal, DimensionOlapDataTypes.string)

    /**
     * Each row is read into a fresh array sized to the column count, and read must report success
     * for every row.
     */
    private fun readRows(json: String, types: Array<IOlapDataTypes> = decimalAndDim, clientVersion: Int = 3): List<List<Any?>> {
        val reader = ArrayJsonReader(types, StringReader(json), clientVersion)
        val rows = mutableListOf<List<Any?>>()
        while (reader.next()) {
            val values = arrayOfNulls<Any?>(types.size)
            assertTrue(reader.read(values))
            rows.add(values.toList())
        }
        return rows
    }

    @Test
    fun arrayJsonRowsDecodeByClientVersion() {
        // Rows here are separated only by spaces. With client version 3, member text splits at its
        // first colon into an IntStringPair ("12:x:y" gives 12 and "x:y"). A bare number stays an
        // Int, null stays null, and decimals come back as BigDecimal.
        val v3 = readRows("""[1.5,"0:a"] [2,0] [null,"12:x:y"]""")
        assertEquals(3, v3.size)
        assertEquals(BigDecimal("1.5"), v3[0][0])
        val pair = v3[0][1] as IntStringPair
        assertEquals(0, pair.number)
        assertEquals("a", pair.value)
        assertEquals(BigDecimal("2"), v3[1][0])
        assertEquals(0, v3[1][1])
        assertEquals(null, v3[2][0])
        val pair2 = v3[2][1] as IntStringPair
        assertEquals(12, pair2.number)
        assertEquals("x:y", pair2.value)

        // With client version 1, member text is left as it came.
        assertEquals(listOf(listOf(BigDecimal("1.5"), "0:a")), readRows("""[1.5,"0:a"]""", clientVersion = 1))
        // Empty input gives no rows, not an error.
        assertEquals(emptyList<List<Any?>>(), readRows(""))
    }

    private fun readFirstRow(json: String, types: Array<IOlapDataTypes> = decimalAndDim, clientVersion: Int = 3): Boolean {
        val reader = ArrayJsonReader(types, StringReader(json), clientVersion)
        // Only the first row is read, which is enough to reach each malformed case.
        return reader.next() && reader.read(arrayOfNulls(types.size))
    }

    @Test
    fun arrayJsonMalformedRowsThrow() {
        // Each case must throw a RuntimeException: the wrong count of values, nesting, a top-level
        // object, or member text without a colon or with a non-digit prefix.
        val bad = mapOf(
            "too few values" to """[1.5]""",
            "too many values" to """[1.5,"0:a",3]""",
            "nested array first" to """[[1],"0:a"]""",
            "nested array later" to """[1.5,[1]]""",
            "nested object" to """[{"a":1},"0:a"]""",
            "top-level object" to """{"a":1}""",
            "member text without colon" to """[1,"12"]""",
            "member text with non-digit" to """[1,"1x:a"]""",
        )
        for ((case, json) in bad) {
            assertThrows(RuntimeException::class.java, { readFirstRow(json) }, case)
        }
        val int32 = arrayOf<IOlapDataTypes>(OlapDataTypes.int32)
        // An int32 column rejects a string value. Client version 2 is not accepted for decoding.
        assertThrows(RuntimeException::class.java, { readFirstRow("""["1"]""", int32) }, "string for int32")
        assertThrows(RuntimeException::class.java, { readFirstRow("""[1]""", int32, clientVersion = 2) }, "unknown client version")
    }

    /** Hands out at most one byte per read call, as a slow network stream may. */
    private class TrickleStream(bytes: ByteArray) : ByteArrayInputStream(bytes) {
        override fun read(b: ByteArray, off: Int, len: Int): Int = super.read(b, off, minOf(len, 1))
    }

    private fun decode(vararg bytes: Int, trickle: Boolean = false): List<Int> {
        // toByte wraps values above 127 into signed bytes, so 0xAC keeps its bit pattern.
        val data = ByteArray(bytes.size) { bytes[it].toByte() }
        val reader = RunLengthIntListReader(if (trickle) TrickleStream(data) else ByteArrayInputStream(data))
        val out = mutableListOf<Int>()
        while (true) {
            val v = reader.read()
            if (v == -1) break
            out.add(v)
            // This cap stops the test if the decoder never returns -1.
            require(out.size < 10_000)
        }
        assertEquals(-1, reader.read())
        return out
    }

    @Test
    fun runLengthRunsAndDisperseBlocks() {
        // run of 3 fives, then a disperse block of 7 and 300 (0xAC 0x02), then a run of 2 zeros
        val expected = listOf(5, 5, 5, 7, 300, 0, 0)
        val bytes = intArrayOf(0x83, 0x05, 0x02, 0x07, 0xAC, 0x02, 0x82, 0x00)
        // Header 0x83 has its top bit set for a run of 3. 0x02 starts a disperse block of 2
        // values. 300 is a varint: 0x2C + 2 * 128 = 300.
        assertEquals(expected, decode(*bytes))
        // Receiving one byte per read must give the same values.
        assertEquals(expected, decode(*bytes, trickle = true))
        // An empty stream gives -1 at once.
        assertEquals(emptyList<Int>(), decode())
    }

    /**
     * Extension bytes form a varint shifted left by 6 above the header's low bits. In the 8200
     * case, 0x80, 0x01 give 128, and 8 + 128 * 64 = 8200.
     */
    @Test
    fun runLengthExtendedRunLength() {
        // 100 = 0b1_100100: low 6 bits 0x24 in the header with 0x40 set, then 1 in the next byte
        assertEquals(List(100) { 9 }, decode(0xE4, 0x01, 0x09))
        // 200 = 0x08 | (3 shl 6): extension byte 0x03, value 300
        assertEquals(List(200) { 300 }, decode(0xC8, 0x03, 0xAC, 0x02))
        // 8200 = 0x08 | (0x80 shl 6): two extension bytes 0x80|0x00, 0x01
        assertEquals(8200, decode(0xC8, 0x80, 0x01, 0x04).size)
    }
}
