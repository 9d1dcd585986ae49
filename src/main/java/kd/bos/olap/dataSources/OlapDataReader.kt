/*
 * Wraps an IOlapDataReader and passes every call through unchanged, close included. CellSet reads
 * its rows through this wrapper, measures first and then dimensions.
 */
package kd.bos.olap.dataSources

import java.io.Closeable

import kd.bos.olap.metadata.MetadataTypes

class OlapDataReader(private val reader: IOlapDataReader) : Closeable {
    val fieldCount: Int
        get() = reader.fieldCount

    fun next(): Boolean = reader.next()

    fun getValues(values: Array<Any?>): Int = reader.getValues(values)

    fun getFieldName(index: Int): String = reader.getFieldName(index)

    fun getMetadataType(index: Int): MetadataTypes = reader.getMetadataType(index)

    override fun close() {
        reader.close()
    }
}
