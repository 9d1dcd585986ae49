package kd.bos.olap.shrek.dataSources

import java.io.OutputStream

import kd.bos.olap.dataSources.IOlapDataWriter
import kd.bos.olap.dataSources.SaveCommandInfo
import kd.bos.olap.metadata.IMetadataBuilder
import kd.bos.olap.util.JsonHelper

/**
 * Writes a SaveCommandInfo to HTTP /write. The body is UTF-8 text: the command as JSON on the first
 * line, then one line a row, written by writeRow. close ends the body and checks the answer.
 */
internal open class ShrekOlapDataWriter(private val conn: BoxedHttpConnection, private val info: SaveCommandInfo, metadataBuilder: IMetadataBuilder)
    : IOlapDataWriter {

    private val out: OutputStream

    init {
        conn.setRequestProperty("Content-Type", "application/json")
        conn.setChunkedStreamingMode(0)
        out = conn.outputStream
        out.write(JsonHelper.objectToJson(info).toByteArray(Charsets.UTF_8))
        out.write('\n'.code)
    }

    override fun write(values: Array<Any?>) {
        writeRow(out, info, values)
    }

    override fun close() {
        conn.use {
            out.close()
            it.validateResult()
        }
    }

    companion object {
        /**
         * A row is a JSON array on one line: the members of the command's dimensions as text, then
         * the measure values.
         */
        internal fun writeRow(out: OutputStream, info: SaveCommandInfo, values: Array<Any?>) {
            val dimensionCount = info.dimensions.size
            require(values.size == dimensionCount + info.measures.size)
            val row = Array(values.size) { if (it < dimensionCount) values[it]?.toString() else values[it] }
            out.write(JsonHelper.mapper.writeValueAsBytes(row))
            out.write('\n'.code)
        }
    }
}
