/*
 * Parses a select.v1 reply. readMetaData joins the lines before the first line holding the
 * separator into the JSON header, and ArrayJsonReader then reads the rows from the same stream.
 * Fields run measures first, then dimensions, and getValues replaces each dimension's text with
 * the builder's member object.
 */
package kd.bos.olap.shrek.dataSources

import java.io.BufferedReader

import kd.bos.olap.dataSources.SelectCommandInfo
import kd.bos.olap.metadata.IMetadataBuilder
import kd.bos.olap.metadata.IOlapDataTypes
import kd.bos.olap.util.JsonHelper
import kd.bos.olap.util.Res

/**
 * Text reader of select.v1 replies: the header of ShrekOlapDataReader, then rows whose members are
 * plain text.
 */
internal class ShrekOlapDataReaderV1(conn: BoxedHttpConnection, private val reader: BufferedReader, info: SelectCommandInfo, metadataBuilder: IMetadataBuilder)
    : AbstractShrekOlapDataReader(conn, info, metadataBuilder) {

    /**
     * This initializes before the init block, so the header is consumed before jsonReader starts
     * reading.
     */
    private val metadata = readMetaData()
    private val meaSize = info.measures.size
    private val jsonReader: ArrayJsonReader

    init {
        metadata.dimensions.forEach { it.dimensionMetadata = metadataBuilder.getDimension(it.name) }
        val types: Array<IOlapDataTypes> = Array(fieldCount) {
            // With one measure, index 0 takes the type of measures[0] and index 1 takes the type
            // of dimensions[0].
            if (it < meaSize) metadata.measures[it].dataType else metadata.dimensions[it - meaSize].dataType
        }
        jsonReader = ArrayJsonReader(types, reader, 1)
    }

    override fun next(): Boolean = jsonReader.next()

    override fun getValues(values: Array<Any?>): Int {
        // When no row is read, this returns 0 and leaves values unconverted.
        if (!jsonReader.read(values)) return 0
        for (i in meaSize until fieldCount) {
            // Null members stay null; every other member must be a String.
            values[i] = values[i]?.let { metadataBuilder.getMember(metadata.dimensions[i - meaSize], it as String) }
        }
        return fieldCount
    }

    override fun close() {
        reader.close()
        super.close()
    }

    private fun readMetaData(): SelectMetaData {
        val sb = StringBuilder()
        var line = reader.readLine() ?: throw RuntimeException(Res.shrek_OlapDataReaderException_1)
        if (line.startsWith("status is error")) throw RuntimeException(line)
        // If the reply ends first, the loop stops and parses whatever header was gathered.
        while (line.indexOf(AbstractShrekOlapDataReader.separator) < 0) {
            sb.append(line)
            line = reader.readLine() ?: break
        }
        return JsonHelper.jsonToObject(sb.toString(), SelectMetaData::class.java)
    }
}
