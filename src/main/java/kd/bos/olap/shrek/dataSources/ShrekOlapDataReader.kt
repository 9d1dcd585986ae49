/*
 * Reads a text select response: first a JSON metadata header that ends at a separator line, then
 * rows parsed by ArrayJsonReader, with measures first and dimensions after them. Dimension values
 * are dictionary-encoded: the first time a member appears it comes as a number-and-name pair, and
 * later rows send only its number. One list per dimension maps those numbers back to members
 * resolved through the metadata builder. The header is read during construction, so the stream
 * must start at the beginning of the response body.
 */
package kd.bos.olap.shrek.dataSources

import java.io.BufferedReader
import java.io.IOException
import kd.bos.olap.dataSources.SelectCommandInfo
import kd.bos.olap.metadata.IMetadataBuilder
import kd.bos.olap.metadata.IOlapDataTypes
import kd.bos.olap.util.JsonHelper
import kd.bos.olap.util.Res

internal class ShrekOlapDataReader(conn: BoxedHttpConnection, private val reader: BufferedReader, info: SelectCommandInfo, metadataBuilder: IMetadataBuilder)
    : AbstractShrekOlapDataReader(conn, info, metadataBuilder) {

    /**
     * Property initializers run in declaration order, so the header is consumed before init uses
     * metadata and before jsonReader reads any rows.
     */
    private val metadata = readMetaData()
    private val jsonReader: ArrayJsonReader
    private val meaSize: Int
    private val numberStringMaps: Array<MutableList<Any>>
    init {
        metadata.dimensions.forEach { d -> d.dimensionMetadata = metadataBuilder.getDimension(d.name) }

        val measureSize = info.measures.size
        // The column types follow the row layout: with 2 measures and 3 dimensions, slot 3 takes
        // the type of dimensions[1].
        val types: Array<IOlapDataTypes> = Array(fieldCount) {
            if (it < measureSize)
                metadata.measures[it].dataType
            else metadata.dimensions[it - measureSize].dataType
        }

        jsonReader = ArrayJsonReader(types, reader)
        meaSize = metadata.measures.size
        // Index n of each list holds the member that was sent with number n for that dimension.
        numberStringMaps = Array(metadata.dimensions.size) { mutableListOf() }
    }

    override fun next(): Boolean = jsonReader.next()

    override fun getValues(values: Array<Any?>): Int {
        if (jsonReader.read(values)) {
            //字符串，转换为 IMember
            var i = meaSize
            val dimensionCount = values.size
            // This guard skips the do-while when a row has no dimension columns; without it the
            // loop body would run once.
            if (meaSize < dimensionCount) {
                do {
                    // For example, with 2 measures, value slot 4 belongs to dimension 2.
                    val index = i - meaSize
                    val value = values[i]
                    val map = numberStringMaps[index]
                    when (value) {
                        is Int -> values[i] = map[value]
                        is IntStringPair -> {
                            // The pairs must arrive numbered 0, 1, 2 and so on for each dimension,
                            // so that appending keeps list index equal to member number.
                            require(value.number == map.size)
                            val d = metadata.dimensions[index]
                            val member = metadataBuilder.getMember(d, value.value)
                            map.add(member)
                            values[i] = member
                        }
                        else -> throw Res.getRuntimeException(Res.shrek_OlapDataReaderException_4, value)
                    }

                } while (++i < dimensionCount)
            }

            // Rows report fieldCount as the number of values filled in, while 0 marks the end of
            // the data.
            return fieldCount
        } else return 0
    }

    override fun close() {
        try {
            reader.close()
            super.close()
        } catch(ex: IOException) {
            // An IOException from closing is rethrown as an unchecked exception.
            throw RuntimeException(ex.message, ex)
        }
    }

    private fun readMetaData(): SelectMetaData {
        var line: String? = reader.readLine() ?: throw RuntimeException(Res.shrek_OlapDataReaderException_1)
        // The server reports a failure as a plain-text first line instead of a JSON header.
        if (line!!.startsWith("status is error"))
            throw RuntimeException(line)
        val sb = StringBuffer()
        // Lines are joined until the first one containing the separator; that line is read but not
        // added to the header JSON.
        while (line != null && line.indexOf(AbstractShrekOlapDataReader.separator) < 0) {
            sb.append(line)
            line = reader.readLine()
        }

        return JsonHelper.jsonToObject(sb.toString(), SelectMetaData::class.java)
    }
}
