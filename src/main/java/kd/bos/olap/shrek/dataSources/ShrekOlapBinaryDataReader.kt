/*
 * Streams query result rows from a binary response made of size-prefixed blocks, where each size
 * is followed by a check code. The constructor reads a JSON metadata block that lists the measures
 * and dimensions. Each call to next then either advances the current ValueReader or builds a new
 * one. Building one parses a block head (a row count plus dimension member lists), one JSON array
 * per measure and one run-length index stream per dimension. Buffers, measure arrays and member
 * lists are kept across blocks and reused, so a block's data stays valid only until the next block
 * is read.
 */
package kd.bos.olap.shrek.dataSources

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.core.JsonToken
import java.io.ByteArrayInputStream
import java.io.Closeable
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import kd.bos.olap.dataSources.SelectCommandInfo
import kd.bos.olap.metadata.IMetadataBuilder
import kd.bos.olap.metadata.IOlapDataTypes
import kd.bos.olap.metadata.OlapDataTypes
import kd.bos.olap.shrek.dataSources.ArrayJsonReader.TypeConverter
import kd.bos.olap.util.JsonHelper
import kd.bos.olap.util.Res

internal class ShrekOlapBinaryDataReader(
        conn: Closeable, private val inputStream: InputStream, info: SelectCommandInfo, metadataBuilder: IMetadataBuilder)
    : AbstractShrekOlapDataReader(conn, info, metadataBuilder) {

    private val metadata: SelectMetaData

    private val meaSize: Int
    private val dimSize: Int
    /**
     * Null until the first next call, and replaced each time a block runs out of rows.
     */
    private var valueReader: ValueReader? = null

    init {
        // The stream starts with a size-prefixed JSON block describing the selected measures and dimensions
        val size = readSize(inputStream)
        val newInputStream = readNewStream(inputStream, size, ByteArray(size))
        metadata = JsonHelper.mapper.readValue(newInputStream, SelectMetaData::class.java)
        // Resolves each dimension's metadata by name up front, so block-head parsing can look up
        // members through metadataBuilder.
        metadata.dimensions.forEach { it.dimensionMetadata = metadataBuilder.getDimension(it.name) }
        meaSize = metadata.measures.size
        dimSize = metadata.dimensions.size
    }

    /**
     * When the current block has no more rows, this reads the next block. A missing or empty block
     * (count 0 or less) closes the input stream and ends the result.
     */
    override fun next(): Boolean {
        var reader = valueReader
        if (null != reader && reader.next()) return true
        reader = buildValueReader()
        valueReader = reader
        if (null != reader && reader.next()) return true
        inputStream.close()
        return false
    }

    /**
     * These initializers run after the init block, in declaration order, so they see the final
     * dimSize and meaSize. Moving them above init would size every array to 0. Each reader starts
     * on an empty stream until parseDimension gives it a block's data.
     */
    private val dimensionReaders =
        Array(dimSize) { RunLengthIntListReader(EmptyInputStream) }
    private val measuresValue = Array(meaSize) { arrayOfNulls<Any>(0) }
    /**
     * Holds the decoded members for each dimension, indexed by the numbers found in that
     * dimension's stream. The lists are kept across blocks and cleared only when a block head
     * sends a negative index.
     */
    private val numberStringMaps = Array(dimSize) { mutableListOf<Any?>() }
    private val measureBinaryReaders = Array(meaSize) { MeasureBinaryReader(metadata.measures[it].dataType) }
    private val blockHeadBinaryParser: BlockHeadBinaryParser =
        BlockHeadBinaryParser(Array(dimSize) { metadata.dimensions[it].dataType })


    /**
     * The parsing order mirrors the block layout on the wire: head, then every measure, then every
     * dimension. Swapping these calls would misread the stream.
     */
    private fun buildValueReader(): ValueReader? {
        val count = parseBlockHead()
        if (count <= 0) return null
        parseMeasure(count)
        parseDimension()
        return ValueReader(count)
    }

    private fun parseDimension() {
        for (i in 0 until dimSize) {
            val size = readSize(inputStream)
            val stream = newStream(dimensionByteArrays, i, size)
            dimensionReaders[i].reset(stream)
        }
    }

    // Reuses the cached buffer at the given index, growing it when the block is larger
    private fun newStream(caches: Array<ByteArray?>, index: Int, size: Int): ByteArrayInputStream {
        var cache = caches[index]
        if (cache == null || cache.size < size) {
            cache = ByteArray(size)
            caches[index] = cache
        }
        return readNewStream(inputStream, size, cache)
    }

    private fun parseBlockHead(): Int {
        // A negative size, including the -1 that readInt returns at end of stream, is passed back
        // as the count, so buildValueReader treats it as no more data.
        val size = readInt(inputStream)
        if (size < 0) return size
        checkSize(size, readInt(inputStream))
        val blockHeadStream = newStream(blockHeadByteArrays, 0, size)
        return blockHeadBinaryParser.parseBlockHead(blockHeadStream)
    }

    private val blockHeadByteArrays: Array<ByteArray?> = Array(1) { null }
    private val measureByteArrays = Array<ByteArray?>(meaSize) { null }
    private val dimensionByteArrays = Array<ByteArray?>(dimSize) { null }

    private inner class BlockHeadBinaryParser(arrayTypes: Array<out IOlapDataTypes>) {
        private val converters: Array<TypeConverter> =
            Array(arrayTypes.size) { TypeConverter.getConverterV1(arrayTypes[it]) }

        // Reads the row count followed by member lists per dimension; a negative index resets that dimension's members
        fun parseBlockHead(blockHeadInputStream: InputStream): Int {
            val parser = JsonHelper.defaultFactory.createParser(blockHeadInputStream)
            var token = parser.nextToken()
            if (token == JsonToken.START_ARRAY) {
                token = parser.nextToken()
                val count = parseInt(token, parser)
                var dimIndex: Int
                var realDimIndex: Int
                var converter: TypeConverter
                var names: MutableList<Any?>
                var dim: DimensionItem
                token = parser.nextToken()
                while (token != JsonToken.END_ARRAY) {
                    dimIndex = parseInt(token, parser)
                    if (dimIndex < 0) {
                        // Indices are 1-based and signed: -1 clears and refills dimension 0, while
                        // 3 appends to dimension 2's existing list.
                        realDimIndex = -dimIndex - 1
                        names = numberStringMaps[realDimIndex]
                        names.clear()
                    } else {
                        realDimIndex = dimIndex - 1
                        names = numberStringMaps[realDimIndex]
                    }
                    dim = metadata.dimensions[realDimIndex]
                    converter = converters[realDimIndex]
                    token = parser.nextToken()
                    if (token != JsonToken.START_ARRAY) {
                        throw Res.getRuntimeException(Res.arrayJsonReaderException_5)
                    }
                    token = parser.nextToken()
                    while (token != JsonToken.END_ARRAY) {
                        if (token == converter.token || converter.isSupportToken(token)) {
                            try {
                                // Members are appended in wire order, so their positions become
                                // the numbers that the dimension streams refer to.
                                names.add(metadataBuilder.getMember(dim, converter.convert(parser).toString()))
                            } catch (ex: Exception) {
                                throw Res.getRuntimeException(
                                    Res.arrayJsonReaderException_2,
                                    realDimIndex, converter.typeName, ex.message
                                )
                            }
                        } else throw Res.getRuntimeException(
                            Res.arrayJsonReaderException_3,
                            realDimIndex, converter.typeName
                        )
                        token = parser.nextToken()
                    }
                    token = parser.nextToken()
                }
                return count
            } else throw Res.getRuntimeException(Res.arrayJsonReaderException_5)
        }

        private fun parseInt(token: JsonToken, parser: JsonParser): Int {
            if (token == JsonToken.VALUE_NUMBER_INT) return parser.intValue
            throw Res.getRuntimeException(Res.arrayJsonWriterException_2, token.javaClass, token)
        }
    }

    private fun parseMeasure(count: Int) {
        for (i in 0 until meaSize) {
            // Arrays only grow. After a block of 100 rows, a block of 40 reuses the 100-slot
            // array, and ValueReader reads only indices 0 to 39.
            if (measuresValue[i].size < count) {
                measuresValue[i] = arrayOfNulls(count)
            }
            val size = readSize(inputStream)
            val measureInputStream = newStream(measureByteArrays, i, size)
            measureBinaryReaders[i].read(measureInputStream, measuresValue[i])
        }
    }

    private class MeasureBinaryReader(type: OlapDataTypes) {
        private val converter = TypeConverter.getConverter(type)

        fun read(measureInputStream: InputStream, values: Array<Any?>) {
            val parser = JsonHelper.defaultFactory.createParser(measureInputStream)
            var token = parser.nextToken()
            if (token == JsonToken.START_ARRAY) {
                var i = 0
                token = parser.nextToken()
                while (token != JsonToken.END_ARRAY) {
                    if (token == converter.token || converter.isSupportToken(token)) {
                        try {
                            // Each value goes to the slot matching its position in the JSON array,
                            // and a JSON null is stored as null.
                            values[i] = converter.convert(parser)
                        } catch (ex: Exception) {
                            throw Res.getRuntimeException(
                                Res.arrayJsonReaderException_2,
                                i, converter.typeName, ex.message
                            )
                        }
                    } else if (token == JsonToken.VALUE_NULL) {
                        values[i] = null
                    } else throw Res.getRuntimeException(Res.arrayJsonReaderException_3, i, converter.typeName)
                    token = parser.nextToken()
                    ++i
                }
            } else throw Res.getRuntimeException(Res.arrayJsonReaderException_5)
        }
    }

    override fun getValues(values: Array<Any?>): Int {
        // Valid only after next has returned true at least once. The returned count is fieldCount
        // from the base class, not the number of slots written.
        require(null != valueReader)
        valueReader!!.getValues(values)
        return fieldCount
    }

    override fun close() {
        try {
            // The stream is closed before the base close runs, and an IOException from either is
            // rethrown as an unchecked exception.
            inputStream.close()
            super.close()
        } catch (ex: IOException) {
            throw RuntimeException(ex.message, ex)
        }
    }


    private inner class ValueReader(private val count: Int) {

        private var index = -1

        /**
         * index starts at -1, so the first call moves to row 0. With count 3 this returns true
         * three times, then false.
         */
        operator fun next(): Boolean {
            ++index
            return index < count
        }

        // Measures come first, followed by the dimension members
        fun getValues(values: Array<Any?>) {
            for (i in measuresValue.indices) {
                values[i] = measuresValue[i][index]
            }

            for (i in dimensionReaders.indices) {
                // read is called on each dimension reader once per row, and the number it returns
                // selects an entry from that dimension's member list.
                val valueIndex = dimensionReaders[i].read()
                values[meaSize + i] = numberStringMaps[i][valueIndex]
            }
        }
    }

    companion object {
        const val KDJL = "kdjl"

        private const val HASH_MULTIPLE = 79993367

        // Big-endian int; -1 when the stream ends
        private fun readInt(stream: InputStream): Int {
            val ch1 = stream.read()
            val ch2 = stream.read()
            val ch3 = stream.read()
            val ch4 = stream.read()

            // The OR of the four results is negative if any read hit end of stream. For example,
            // bytes 00 00 01 02 give 256 + 2 = 258.
            return if ((ch1 or ch2 or ch3 or ch4) >= 0)
                ((ch1 shl 24) + (ch2 shl 16) + (ch3 shl 8) + (ch4 shl 0)) else -1
        }

        private fun readNewStream(stream: InputStream, len: Int, b: ByteArray): ByteArrayInputStream {
            require(b.size >= len)
            var result = 0
            // A single read may return fewer bytes than asked, so this loops until len bytes have
            // arrived; an early end raises EOFException.
            while (result < len) {
                val c = stream.read(b, result, len - result)
                if (c < 0) throw EOFException()
                else result += c
            }
            return ByteArrayInputStream(b, 0, len)
        }

        private fun readSize(stream: InputStream): Int {
            val size = readInt(stream)
            // Reaching the end here is an error, unlike the block-head size, where end of stream
            // means there are no more blocks.
            if (size == -1) throw EOFException()
            val code = readInt(stream)
            checkSize(size, code)
            return size
        }

        // Each size is followed by a check code that must equal (size + 1) * HASH_MULTIPLE
        private fun checkSize(size: Int, code: Int) {
            // The product uses Int arithmetic, so for large sizes it wraps around and the received
            // code must match the wrapped value. For size 0, the code must equal HASH_MULTIPLE
            // itself.
            if ((size + 1) * HASH_MULTIPLE != code)
                throw Res.getRuntimeException(Res.arrayJsonReaderException_8)
        }

        /**
         * Placeholder stream for dimension readers before the first block arrives; read always
         * reports end of stream.
         */
        private object EmptyInputStream : InputStream() {
            override fun read(): Int = -1
        }
    }
}
